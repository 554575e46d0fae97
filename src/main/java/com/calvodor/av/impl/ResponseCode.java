/*
 * Extends the base API response codes with an illegal-receiver code.
 */
package com.calvodor.av.impl;

import com.calvodor.sdkbase.RKCloudBaseApiResponseCode;

public interface ResponseCode extends RKCloudBaseApiResponseCode {
    int ILLEGAL_RECEIVER = 1006;
}
