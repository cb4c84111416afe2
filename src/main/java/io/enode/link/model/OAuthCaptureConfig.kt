package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * A sign-in to show in the external view: the page to open, and the redirect to capture from it.
 */
@Keep
@Serializable
data class OAuthCaptureConfig(
    val url: String,
    val redirectUrl: String
)
