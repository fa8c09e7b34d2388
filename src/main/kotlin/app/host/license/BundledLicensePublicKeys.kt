package app.host.license

/**
 * The licence verification keys shipped with the host, by key id. The maker's deployed key is not
 * part of this source tree, so none is bundled: without it no licence verifies and every paid
 * module stays locked.
 */
object BundledLicensePublicKeys {
    /**
     * With no key here, a production host, which refuses keys at run time, verifies no licence.
     */
    val byKeyId: Map<String, String> = emptyMap()
}
