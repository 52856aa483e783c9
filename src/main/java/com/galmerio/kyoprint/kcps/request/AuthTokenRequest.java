package com.galmerio.kyoprint.kcps.request;

/**
 * Body of the oauth2/token request. The callers set no fields, so it is sent as an empty object.
 */
public class AuthTokenRequest {
}
