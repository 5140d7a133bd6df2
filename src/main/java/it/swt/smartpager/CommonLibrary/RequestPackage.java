/*
 * A plain holder for the method, resource, jwt, content type, url and payload of one request. Each
 * setter stores its value unchanged, except that null becomes empty, and getEncodedParams always
 * returns an empty query string.
 */
package it.swt.smartpager.CommonLibrary;

/**
 * One HTTP request for HttpManager. The strings start empty and a null set reads back as "",
 * because HttpManager calls length() on them.
 */
public class RequestPackage
{
    private String method = "";
    private String resource = "";
    private String jwt = "";
    private String contentType = "";
    private String url = "";
    private String payload = "";

    public String getMethod() { return method; }

    public void setMethod(String method) { this.method = emptyIfNull(method); }

    public String getResource() { return resource; }

    public void setResource(String resource) { this.resource = emptyIfNull(resource); }

    public String getJwt() { return jwt; }

    public void setJwt(String jwt) { this.jwt = emptyIfNull(jwt); }

    public String getContentType() { return contentType; }

    public void setContentType(String contentType) { this.contentType = emptyIfNull(contentType); }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = emptyIfNull(url); }

    public String getPayload() { return payload; }

    public void setPayload(String payload) { this.payload = emptyIfNull(payload); }

    /** The query string of a GET request: no caller puts parameters, so it is empty. */
    public String getEncodedParams() { return ""; }

    /**
     * Every setter goes through this, so no field can hold null and length() on any getter's
     * result never throws.
     */
    private static String emptyIfNull(String s) { return s == null ? "" : s; }
}
