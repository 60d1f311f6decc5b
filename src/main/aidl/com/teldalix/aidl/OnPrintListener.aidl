package com.teldalix.aidl;

// Handed to the print service with each print request.
interface OnPrintListener {
}
