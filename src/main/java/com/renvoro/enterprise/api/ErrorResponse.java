/*
 * Network response type for server errors: a developer message, a more-info string and an optional
 * detail object holding a token and a uuid, all reached through plain getters and setters.
 */
package com.renvoro.enterprise.api;

import com.renvoro.enterprise.beans.AbstractNetworkResponse;

public class ErrorResponse extends AbstractNetworkResponse
{
    String mDeveloperMessage;
    String mMoreInfo;
    ErrorResponseDetail mResponseDetail;

    /**
     * Static nested class, so it can be created without an ErrorResponse. Its two public fields
     * have no accessors.
     */
    public static class ErrorResponseDetail
    {
        public String token;
        public String uuid;
    }

    public String getDeveloperMessage()
    {
        return mDeveloperMessage;
    }

    public void setDeveloperMessage(String developerMessage)
    {
        mDeveloperMessage = developerMessage;
    }

    public String getMoreInfo()
    {
        return mMoreInfo;
    }

    public void setMoreInfo(String moreInfo)
    {
        mMoreInfo = moreInfo;
    }

    public ErrorResponseDetail getResponseDetail()
    {
        return mResponseDetail;
    }

    public void setResponseDetail(ErrorResponseDetail responseDetail)
    {
        mResponseDetail = responseDetail;
    }
}
