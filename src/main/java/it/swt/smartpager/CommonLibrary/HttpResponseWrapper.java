/*
 * Plain holder for one HTTP result: the status code, the error text, the payload and the resource
 * name copied from the request.
 */
package it.swt.smartpager.CommonLibrary;

public class HttpResponseWrapper
{
    /**
     * The defaults of -1 and empty strings stand for values not yet set. HttpManager sets all four
     * fields before it returns a wrapper, so callers never see these defaults from it.
     */
    private int responseCode = -1;
    private String responseErrorMessage = "";
    private String resource = "";
    private String responsePayload = "";

    public HttpResponseWrapper()
    {

    }

    public String getResource() { return resource; }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseErrorMessage() {
        return responseErrorMessage;
    }

    public String getResponsePayload() {
        return responsePayload;
    }

    /**
     * Setters methods
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseErrorMessage(String responseErrorMessage) {
        this.responseErrorMessage = responseErrorMessage;
    }

    public void setResponsePayload(String responsePayload) {
        this.responsePayload = responsePayload;
    }

    public void setResource(String resource){
        this.resource = resource;
    }
}
