/*
 * Where a bidder's bid-request token is read; the only option is after init.
 */
package io.cloudx.sdk.internal.config

/** Where in a bidder's init its bid-request token is read. */
enum class TokenStrategy {
    AFTER_INIT,
}
