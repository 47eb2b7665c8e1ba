/*
 * Stands in for Glide's com.bumptech.glide.request.RequestOptions (Glide is not served from Maven
 * Central): a stand-alone set of load options, applied to a request with RequestBuilder.apply.
 */
package com.bumptech.glide.request;

public class RequestOptions extends BaseRequestOptions<RequestOptions> {
}
