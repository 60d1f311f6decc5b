// Stand-in for the ID-card reader's card contract.
package com.synjones.idcard;

parcelable IDCardInfo;
