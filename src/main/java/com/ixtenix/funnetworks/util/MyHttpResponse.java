/*
 * Holds the parts of an HTTP exchange made over HttpURLConnection: status code and line, selected
 * headers, the header map, body and error streams and content length. It also keeps the connection
 * itself so the caller can release it. Values are filled through setters, as by
 * RESTClient.getResponse, and read back. Only closeConnection acts on the connection.
 */
package com.ixtenix.funnetworks.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class MyHttpResponse {

    /**
     * Null once closeConnection has run.
     */
    private HttpURLConnection urlConnection;
    private int responseCode;
    private String headerContentEncoding;
    private String headerLocation;
    private String responseMessage;
    private Map<String, List<String>> headerFieldList;
    private String statusLine;
    private InputStream response;
    private InputStream error;
    private int contentLength;

    public HttpURLConnection getUrlConnection() {
        return urlConnection;
    }

    public void setUrlConnection(HttpURLConnection urlConnection) {
        this.urlConnection = urlConnection;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getHeaderContentEncoding() {
        return headerContentEncoding;
    }

    public void setHeaderContentEncoding(String headerContentEncoding) {
        this.headerContentEncoding = headerContentEncoding;
    }

    public String getHeaderLocation() {
        return headerLocation;
    }

    public void setHeaderLocation(String headerLocation) {
        this.headerLocation = headerLocation;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public InputStream getResponse() {
        return response;
    }

    public Map<String, List<String>> getHeaderFieldList() {
        return headerFieldList;
    }

    public void setHeaderFieldList(Map<String, List<String>> headerFieldList) {
        this.headerFieldList = headerFieldList;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public void setResponse(InputStream response) {
        this.response = response;
    }

    public InputStream getError() {
        return error;
    }

    public void setError(InputStream error) {
        this.error = error;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Disconnects and clears the field, so a second call does nothing.
     */
    public void closeConnection() {
        if (urlConnection != null) {
            urlConnection.disconnect();
            urlConnection = null;
        }
    }

}
