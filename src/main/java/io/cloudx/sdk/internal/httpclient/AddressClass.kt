/*
 * Address categories, each paired with the lowercase string held in wireValue.
 */
package io.cloudx.sdk.internal.httpclient

internal enum class AddressClass(val wireValue: String) {
    PUBLIC("public"),
    LOOPBACK("loopback"),
    UNSPECIFIED("unspecified"),
    PRIVATE("private"),
}
