/*
 * Answers Graph GET requests from a fixed table keyed on URL path suffixes, after checking the
 * bearer token. The drive lookup yields an id that the children and per-item permissions paths
 * reuse. A caller walking drive, then children, then each item's permissions therefore gets one
 * consistent chain.
 */
package app.host.account

class MockGraph : MicrosoftGraphHttpTransport {
    override val isCustomTestTransport: Boolean = true
    override fun executeGet(
        url: String,
        bearerToken: String,
        timeoutMs: Int
    ): Pair<Int, String> {
        // This check runs before URL matching, so this token gets 403 on every path, even ones
        // that would otherwise return 200.
        if (bearerToken == "denied-token") {
            return 403 to """{"error":{"code":"accessDenied","message":"Caller lacks Sites.Read.All"}}"""
        }
        // Matching uses endsWith, so any prefix before these paths is accepted, and the first
        // matching branch wins. Any other path, such as another drive id, falls through to 404.
        return when {
            url.endsWith("/sites/acme.sharepoint.com:/sites/GridEngineering:/drive") -> 200 to """{"id":"drv-sp-grid-01","name":"Grid Engineering Library","siteId":"site-acme-01"}"""
            url.endsWith("/drives/drv-sp-grid-01/root/children") -> 200 to """
                {
                  "value": [
                    {
                      "id": "item-sop-201",
                      "name": "HV-Switching-Manual.pdf",
                      "webUrl": "https://acme.sharepoint.com/sites/GridEngineering/HV-Switching-Manual.pdf",
                      "excerpt": "HV switching requires dual operator verification and earth-switch lock confirmation."
                    },
                    {
                      "id": "item-unrestricted-no-perms",
                      "name": "Missing-Permissions-Doc.pdf",
                      "webUrl": "https://acme.sharepoint.com/sites/GridEngineering/Missing-Permissions-Doc.pdf",
                      "excerpt": "Should be quarantined because /permissions fails."
                    }
                  ]
                }
            """.trimIndent()
            url.endsWith("/drives/drv-sp-grid-01/items/item-sop-201/permissions") -> 200 to """
                {
                  "value": [
                    {
                      "grantedToV2": {
                        "group": {"id": "grp-field-engineers"},
                        "user": {"id": "acc-acme-eng-1"}
                      }
                    }
                  ]
                }
            """.trimIndent()
            // Unlike the first child, whose permissions return one grant, the second child's
            // permissions call fails with 403.
            url.endsWith("/drives/drv-sp-grid-01/items/item-unrestricted-no-perms/permissions") -> 403 to """{"error":{"code":"accessDenied"}}"""
            url.endsWith("/drives/od-exec-01") -> 200 to """{"id":"od-exec-01","name":"Executive OneDrive"}"""
            else -> 404 to """{"error":"not_found"}"""
        }
    }
}
