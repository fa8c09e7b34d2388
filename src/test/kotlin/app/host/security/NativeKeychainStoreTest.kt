/*
 * Tests how DefaultKeychainStore splits credential work between a configured native helper program
 * and the keychain command-line tool at SECURITY, per release channel. Every test builds the store
 * around BridgeRunner, a fake CredentialCommandRunner. The fake records each command with its
 * stdin, serves helper operations from one map and CLI items from another map keyed by service and
 * account, and can be scripted to fail. Assertions then check returned values, the exact order of
 * helper operations, that secrets never appear in arguments, and that legacy items are read,
 * migrated or deleted only where the proof channel allows it.
 */
package app.host.security

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class NativeKeychainStoreTest {
    @Test
    fun single_account_records_never_migrate_or_delete_historical_credentials_in_any_channel() {
        // All four known channels are checked. This includes proof, which does migrate other ids,
        // so the session key must be exempt in every channel.
        val channels = listOf("production", "release", "proof", "dev")

        channels.forEach { channel ->
            val runner = BridgeRunner()
            val key = "colter-account-session"
            // Seeds every retired session id, plus the session key itself, under this channel's
            // legacy service, so any migration or cleanup would change runner.legacy.
            val historical = PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS.associate { historicalId ->
                ("app.colter.provider.$channel" to historicalId) to "historical-fixture"
            } + (("app.colter.provider.$channel" to key) to "must-not-migrate")
            runner.legacy += historical
            val store = nativeStore(runner, channel)

            assertTrue(store.supportsAtomicAccountSession)
            // Expects null even though a legacy item exists under the same key, because the record
            // is not migrated.
            assertNull(store.retrieveByProviderId(key))

            val payload = "{\"installationId\":\"controlled\",\"credentials\":{}}"
            store.store(key, payload)
            // A fresh store instance that shares the runner must read back the exact payload from
            // the native map.
            assertEquals(payload, nativeStore(runner, channel).retrieveByProviderId(key))

            store.removeByProviderId(key)
            // The legacy map must still equal the seed exactly: nothing was read and deleted, and
            // nothing was added.
            assertEquals(historical, runner.legacy)
            assertTrue(runner.calls.none { it.command.first() == SECURITY })
            // Index 3 of a helper command holds the provider id, and probe has none. So every call
            // either targets the session key or carries no id.
            assertTrue(runner.calls.all { it.command.getOrNull(3).let { account -> account == null || account == key } })
        }
    }

    @Test
    fun proof_retirement_is_bounded_to_the_exact_account_session_protocol_not_installation_or_provider_ids() {
        // Pins the retired set to exactly these nine ids. Other tests rely on that count, such as
        // the nine single stores in the group storage test.
        assertEquals(
            setOf(
                "colter-account-access",
                "colter-account-refresh",
                "colter-account-id-token",
                "colter-account-id",
                "colter-account-display-name",
                "colter-account-personal-workspace-id",
                "colter-account-expiry",
                "colter-account-session-family",
                "colter-account-device-id",
            ),
            PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS,
        )
        // The installation id and unknown account ids stay outside the set, so they keep the
        // normal proof migration path.
        assertFalse(PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS.contains("colter-installation-id"))
        assertFalse(PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS.contains("colter-account-unknown"))
    }

    @Test
    fun historical_proof_account_material_is_never_read_migrated_or_cleaned_up() {
        val runner = BridgeRunner()
        val historical = PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS.associate { id ->
            ("app.colter.provider.proof" to id) to "historical-fixture-$id"
        }
        runner.legacy += historical
        val keys = PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS.toList()
        val store = nativeStore(runner, "proof")

        // With only legacy copies present, the group read reports nothing rather than falling back
        // to them.
        assertEquals(emptyMap(), store.retrieveRequiredGroup(keys))
        keys.forEach { assertNull(store.retrieveByProviderId(it)) }
        store.removeGroup(keys)
        keys.forEach(store::removeByProviderId)

        assertEquals(historical, runner.legacy)
        // Native stays empty, so the removals left no trace and no copy was ever written.
        assertTrue(runner.native.isEmpty())
        assertTrue(runner.calls.none { it.command.first() == SECURITY })
    }

    @Test
    fun fresh_proof_account_sessions_survive_new_store_instances_logout_and_a_second_lifecycle() {
        val runner = BridgeRunner()
        val historical = ("app.colter.provider.proof" to "colter-account-access")
        val historicalValue = "untouched-historical-fixture"
        runner.legacy[historical] = historicalValue
        // A non-session native item is seeded to show that logout removes only the requested keys.
        runner.native["colter-installation-id"] = "preserved-installation"
        val keys = PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS.toList()

        // Runs two full store, read and remove cycles, with fresh instances each time, to check
        // that the second lifecycle behaves like the first.
        repeat(2) { cycle ->
            val store = nativeStore(runner, "proof")
            assertEquals(emptyMap(), store.retrieveRequiredGroup(keys))

            val values = keys.associateWith { key ->
                "new-account-fixture-$cycle-$key\n "
            }
            values.forEach { (key, value) -> store.store(key, value) }

            assertEquals(values, store.retrieveRequiredGroup(keys))
            assertEquals(values, nativeStore(runner, "proof").retrieveRequiredGroup(keys))

            // Removal and the follow-up read use separate instances, so the result depends only on
            // the runner's maps.
            nativeStore(runner, "proof").removeGroup(keys)
            assertEquals(emptyMap(), nativeStore(runner, "proof").retrieveRequiredGroup(keys))
        }

        assertEquals(
            mapOf("colter-installation-id" to "preserved-installation"),
            runner.native,
        )
        assertEquals(historicalValue, runner.legacy[historical])
        assertTrue(runner.calls.none { it.command.first() == SECURITY })
    }

    @Test
    fun an_active_proof_account_owner_error_remains_explicit_and_cannot_use_historical_material() {
        val keys = PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS.toList()
        val runner = BridgeRunner().apply {
            // A scripted group response overrides the fake's map-driven reply. Here exit 1 makes
            // the helper fail the read.
            groupResponse = CredentialCommandResult(1, "")
            groupRemovalExit = 1
            legacy["app.colter.provider.proof" to keys.first()] = "historical-fixture"
        }
        val store = nativeStore(runner, "proof")

        // Both failures must surface as exceptions rather than as an empty result or a legacy
        // lookup.
        assertFailsWith<SecureCredentialStoreException> { store.retrieveRequiredGroup(keys) }
        assertFailsWith<SecureCredentialStoreException> { store.removeGroup(keys) }
        assertTrue(runner.calls.none { it.command.first() == SECURITY })
        assertEquals("historical-fixture", runner.legacy["app.colter.provider.proof" to keys.first()])
    }

    @Test
    fun proof_installation_and_provider_migration_keep_their_existing_verified_contract() {
        // Unlike session ids, these two ids still migrate in proof. One read returns the legacy
        // value, copies it into native and deletes the legacy item.
        mapOf(
            "colter-installation-id" to "preserved-installation",
            "provider" to "provider-fixture",
        ).forEach { (key, value) ->
            val runner = BridgeRunner().apply {
                legacy["app.colter.provider.proof" to key] = value
            }

            assertEquals(value, nativeStore(runner, "proof").retrieveByProviderId(key))
            assertEquals(value, runner.native[key])
            assertNull(runner.legacy["app.colter.provider.proof" to key])
        }
    }

    @Test
    fun native_values_survive_long_multiline_and_whitespace_round_trips_without_argv_exposure() {
        val runner = BridgeRunner()
        val store = nativeStore(runner)
        // 16,384 hex characters plus newline, carriage return, space and NUL, to exercise both
        // size and byte preservation.
        val secret = "0123456789abcdef".repeat(1024) + "\n\r \u0000"

        val ref = store.store("account-access", secret)

        assertEquals("keychain://account-access", ref)
        assertEquals(secret, store.retrieve(ref))
        assertEquals(secret, store.retrieveByProviderId("account-access"))
        assertEquals("macos-keychain-v2", store.storageNamespace)
        // The secret may travel only on stdin; no argument may contain it.
        assertTrue(runner.calls.none { call -> call.command.any { it.contains(secret) } })

        // Exactly one store command ran, and its stdin equals the secret unchanged.
        val single = runner.calls.single { it.command.getOrNull(2) == "store" }
        assertEquals(secret, single.input)

        // Removing twice must not fail, and the removed reference then reads as null.
        store.remove(ref)
        store.remove(ref)
        assertNull(store.retrieve(ref))
    }

    @Test
    fun a_new_store_instance_resolves_the_same_native_provider_key() {
        val runner = BridgeRunner()
        // Written through one instance and read through another; only the shared runner links
        // them.
        nativeStore(runner).store("colter-account-id", "account-one")

        assertEquals("account-one", nativeStore(runner).retrieveByProviderId("colter-account-id"))
    }

    @Test
    fun a_required_native_group_uses_one_authenticated_read_and_preserves_exact_values() {
        val runner = BridgeRunner()
        val keys = listOf("access", "refresh", "name")
        // The values include a 4,096-character string and a trailing newline, space and carriage
        // return, to confirm that nothing is trimmed.
        val values = mapOf(
            "access" to "x".repeat(4096),
            "refresh" to "refresh\n \r",
            "name" to "Ada",
        )
        runner.native += values
        val store = nativeStore(runner)

        assertEquals(values, store.retrieveRequiredGroup(keys))

        // The fake records each key it visits, so seeing all three here means the single read
        // covered the whole group.
        assertEquals(keys, runner.groupReadKeys)
        // Index 2 is the helper operation name, so exactly one probe and then one group read ran.
        assertEquals(listOf("probe", "retrieve-group"), runner.calls.map { it.command[2] })
        assertTrue(runner.calls.none { call -> values.values.any { secret -> call.command.contains(secret) } })
        assertTrue(runner.calls.none { it.command.first() == SECURITY })
    }

    @Test
    fun account_group_storage_uses_one_authenticated_helper_without_secrets_in_arguments() {
        val runner = BridgeRunner()
        // Each value mixes newline, space, carriage return and NUL, which must survive the JSON
        // stdin transport.
        val values = PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS.associateWith { key -> "fixture-$key\n \r\u0000" }
        val store = nativeStore(runner)

        store.storeGroup(values)
        val sequentialRunner = BridgeRunner()
        val sequentialStore = nativeStore(sequentialRunner)
        values.forEach { (id, value) -> sequentialStore.store(id, value) }
        // Writing the nine ids one at a time costs nine store calls, against the single
        // store-group call below.
        assertEquals(9, sequentialRunner.calls.count { it.command[2] == "store" })
        assertEquals(1, runner.calls.count { it.command[2] == "store-group" })

        assertEquals(values, runner.native)
        assertEquals(listOf("probe", "store-group"), runner.calls.map { it.command[2] })
        val write = runner.calls.last()
        // Stdin carries the JSON map of ids to values.
        assertEquals(values, Json.decodeFromString<Map<String, String>>(requireNotNull(write.input)))
        // Argument 3 carries only the ordered JSON list of ids, never values.
        assertEquals(values.keys.toList(), Json.decodeFromString<List<String>>(write.command[3]))
        assertTrue(runner.calls.none { call -> values.values.any { secret -> call.command.any { it.contains(secret) } } })
        assertEquals(values, nativeStore(runner).retrieveRequiredGroup(values.keys.toList()))
    }

    @Test
    fun group_storage_failures_do_not_fall_back_to_single_writes_or_legacy_storage() {
        // Several nonzero exits are tried. None may trigger single writes or CLI storage, and
        // native stays empty because the fake skips the write on failure.
        listOf(1, 64, 77).forEach { failure ->
            val runner = BridgeRunner().apply { groupStorageExit = failure }

            assertFailsWith<SecureCredentialStoreException> {
                nativeStore(runner, "release").storeGroup(mapOf("access" to "fixture"))
            }

            assertEquals(listOf("probe", "store-group"), runner.calls.map { it.command[2] })
            assertTrue(runner.native.isEmpty())
        }
    }

    @Test
    fun invalid_native_group_writes_are_rejected_before_any_helper_probe() {
        // Each map must fail before any process runs: an empty map, a blank key, an empty value, a
        // 513-character key, 33 entries, a 1,048,577-character value, and 524,289 backslashes. The
        // backslashes are shorter than that limit raw, but JSON escaping doubles each one into
        // 1,048,578 characters.
        listOf(
            emptyMap(),
            mapOf(" " to "value"),
            mapOf("access" to ""),
            mapOf("x".repeat(513) to "value"),
            (0..32).associate { it.toString() to "value" },
            mapOf("access" to "x".repeat(1048577)),
            mapOf("access" to "\\".repeat(524289)),
        ).forEach { values ->
            val runner = BridgeRunner()
            assertFailsWith<SecureCredentialStoreException> {
                nativeStore(runner).storeGroup(values)
            }
            // No call ran at all, not even the probe, so validation comes before probing.
            assertTrue(runner.calls.isEmpty())
        }
    }

    @Test
    fun proof_group_storage_preserves_unrelated_native_and_historical_items() {
        val runner = BridgeRunner().apply {
            native["colter-installation-id"] = "preserved"
            legacy["app.colter.provider.proof" to "colter-account-access"] = "historical"
        }
        val values = PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS.associateWith { "fixture-$it" }

        nativeStore(runner, "proof").storeGroup(values)

        // The group write adds the nine ids while the installation id stays untouched.
        assertEquals(values + ("colter-installation-id" to "preserved"), runner.native)
        assertEquals("historical", runner.legacy["app.colter.provider.proof" to "colter-account-access"])
        assertTrue(runner.calls.none { it.command.first() == SECURITY })
    }

    @Test
    fun missing_or_blank_required_group_entries_stop_later_keychain_reads() {
        // Covers an absent first key and a whitespace-only first key; the fake treats both as
        // missing.
        listOf(null, " \n").forEach { blank ->
            val runner = BridgeRunner().apply {
                blank?.let { native["access"] = it }
                native["refresh"] = "unused"
            }

            // The read returns nothing and the fake visited only access, so refresh was never
            // read.
            assertEquals(emptyMap(), nativeStore(runner).retrieveRequiredGroup(listOf("access", "refresh")))
            assertEquals(listOf("access"), runner.groupReadKeys)
        }
        val runner = BridgeRunner().apply {
            native["access"] = "present"
            native["name"] = "unused"
        }

        // With access present and refresh missing, the values read before the gap come back and
        // name is never visited.
        assertEquals(
            mapOf("access" to "present"),
            nativeStore(runner).retrieveRequiredGroup(listOf("access", "refresh", "name")),
        )
        assertEquals(listOf("access", "refresh"), runner.groupReadKeys)
    }

    @Test
    fun native_group_removal_is_one_operation_and_does_not_remove_unrequested_material() {
        val runner = BridgeRunner().apply {
            native += mapOf("access" to "a", "refresh" to "r", "installation" to "preserve")
        }
        val store = nativeStore(runner)

        // Removing the same group twice must succeed both times, giving two remove-group calls and
        // no per-key fallback.
        store.removeGroup(listOf("access", "refresh"))
        store.removeGroup(listOf("access", "refresh"))

        assertEquals(mapOf("installation" to "preserve"), runner.native)
        assertEquals(2, runner.calls.count { it.command[2] == "remove-group" })
        assertTrue(runner.calls.none { it.command.first() == SECURITY })
    }

    @Test
    fun group_errors_and_invalid_protocol_responses_cannot_fall_back_or_report_missing_credentials() {
        val keys = listOf("access", "refresh")
        // Each response breaks the protocol in a different way: nonzero exit, non-JSON output, a
        // value for an unrequested id, a missing id outside the request, refresh reported both
        // present and missing while access is absent, a blank value, and an unknown field.
        listOf(
            CredentialCommandResult(77, ""),
            CredentialCommandResult(0, "not-json"),
            CredentialCommandResult(0, "{\"values\":{\"other\":\"secret\"}}"),
            CredentialCommandResult(0, "{\"values\":{\"access\":\"a\"},\"missingProviderId\":\"other\"}"),
            CredentialCommandResult(0, "{\"values\":{\"refresh\":\"r\"},\"missingProviderId\":\"refresh\"}"),
            CredentialCommandResult(0, "{\"values\":{\"access\":\" \"},\"missingProviderId\":\"refresh\"}"),
            CredentialCommandResult(0, "{\"values\":{\"access\":\"a\",\"refresh\":\"r\"},\"unknown\":true}"),
        ).forEach { response ->
            val runner = BridgeRunner().apply { groupResponse = response }

            assertFailsWith<SecureCredentialStoreException> {
                nativeStore(runner, "proof").retrieveRequiredGroup(keys)
            }
            // Only probe and the one group read ran, so no error turned into a retry, a single
            // read or a legacy lookup.
            assertEquals(listOf("probe", "retrieve-group"), runner.calls.map { it.command[2] })
        }
    }

    @Test
    fun oversized_group_responses_are_rejected_before_decoding() {
        val runner = BridgeRunner().apply {
            // 1,048,577 characters of output with a zero exit must still fail.
            groupResponse = CredentialCommandResult(0, "x".repeat(1048577))
        }

        assertFailsWith<SecureCredentialStoreException> {
            nativeStore(runner).retrieveRequiredGroup(listOf("access"))
        }
    }

    @Test
    fun invalid_credential_groups_are_rejected_before_probing_or_removing_anything() {
        // An empty list, a duplicate id, a blank id, 33 ids and a 513-character id must each fail
        // for both read and removal without running any process.
        listOf(
            emptyList(),
            listOf("access", "access"),
            listOf(" "),
            (0..32).map { it.toString() },
            listOf("x".repeat(513)),
        ).forEach { invalid ->
            val runner = BridgeRunner()
            val store = nativeStore(runner)
            assertFailsWith<SecureCredentialStoreException> { store.retrieveRequiredGroup(invalid) }
            assertFailsWith<SecureCredentialStoreException> { store.removeGroup(invalid) }
            assertTrue(runner.calls.isEmpty())
        }
    }

    @Test
    fun required_group_migration_verifies_the_missing_item_then_reads_later_native_items() {
        val runner = BridgeRunner().apply {
            legacy["app.colter.provider.proof" to "access"] = "migrated-access"
            native["refresh"] = "existing-native-refresh"
            // The same account under the production service must survive the proof migration.
            legacy["app.colter.provider.production" to "access"] = "protected"
        }

        assertEquals(
            mapOf("access" to "migrated-access", "refresh" to "existing-native-refresh"),
            nativeStore(runner, "proof").retrieveRequiredGroup(listOf("access", "refresh")),
        )
        assertEquals("migrated-access", runner.native["access"])
        assertNull(runner.legacy["app.colter.provider.proof" to "access"])
        assertEquals("protected", runner.legacy["app.colter.provider.production" to "access"])
        // The group read visits only access, where the gap is. Even so, the result also includes
        // refresh, and exactly two single retrieve calls ran.
        assertEquals(listOf("access"), runner.groupReadKeys)
        assertEquals(2, runner.calls.count { it.command.getOrNull(2) == "retrieve" })
    }

    @Test
    fun group_migration_failure_retains_legacy_and_fails_the_entire_read() {
        val runner = BridgeRunner().apply {
            // Every native retrieve returns a different value, so the read-back after the copy
            // fails verification.
            corruptReadBack = true
            legacy["app.colter.provider.proof" to "access"] = "legacy-access"
        }

        assertFailsWith<SecureCredentialStoreException> {
            nativeStore(runner, "proof").retrieveRequiredGroup(listOf("access", "refresh"))
        }
        // The legacy item stays, native keeps no unverified copy, and no CLI delete ran.
        assertEquals("legacy-access", runner.legacy["app.colter.provider.proof" to "access"])
        assertNull(runner.native["access"])
        assertTrue(runner.calls.none { it.command.contains("delete-generic-password") })
    }

    @Test
    fun failed_native_group_removal_is_explicit_and_cannot_delete_legacy_material() {
        val runner = BridgeRunner().apply {
            // Group removal exits 1 while a proof legacy item exists.
            groupRemovalExit = 1
            legacy["app.colter.provider.proof" to "access"] = "preserved"
        }

        assertFailsWith<SecureCredentialStoreException> {
            nativeStore(runner, "proof").removeGroup(listOf("access", "refresh"))
        }
        assertEquals("preserved", runner.legacy["app.colter.provider.proof" to "access"])
        // No CLI call ran, so the failure did not fall back to deleting the legacy copy.
        assertTrue(runner.calls.none { it.command.first() == SECURITY })
    }

    @Test
    fun production_never_reads_migrates_or_deletes_legacy_material() {
        val runner = BridgeRunner().apply {
            // The unsuffixed service and the production service both hold items, and neither may
            // be touched.
            legacy["app.colter.provider" to "account-access"] = "protected-old-value"
            legacy["app.colter.provider.production" to "account-access"] = "other-old-value"
        }
        val store = nativeStore(runner, "production")

        assertNull(store.retrieveByProviderId("account-access"))
        store.store("account-access", "current-value")
        assertEquals("current-value", store.retrieveByProviderId("account-access"))

        store.removeByProviderId("account-access")
        assertTrue(runner.calls.none { it.command.first() == SECURITY })
        // Both legacy items remain, and production refuses to resolve the v1 namespace that proof
        // accepts.
        assertEquals(2, runner.legacy.size)
        assertFalse(store.canResolveStorageNamespace("macos-keychain-v1"))
    }

    @Test
    fun production_without_a_helper_does_not_probe_the_cli_or_store_in_memory() {
        val runner = BridgeRunner()
        // No runtimeBridgeProgram is given, so production has no helper and must refuse every
        // operation with KeychainUnavailableException.
        val store = DefaultKeychainStore(runtimeBridgeRunner = runner, channel = "production")

        assertFalse(store.isAvailable())
        assertFailsWith<KeychainUnavailableException> { store.store("provider", "value") }
        assertFailsWith<KeychainUnavailableException> { store.retrieve("keychain://provider") }
        assertFailsWith<KeychainUnavailableException> { store.retrieveByProviderId("provider") }
        assertFailsWith<KeychainUnavailableException> { store.removeByProviderId("provider") }
        // Refusal happens before any process runs, including a CLI probe.
        assertTrue(runner.calls.isEmpty())
    }

    @Test
    fun rejected_configured_native_helper_cannot_silently_downgrade_to_cli() {
        // Probe exit 77 rejects the configured helper, and the store must report itself
        // unavailable rather than switch to the CLI.
        val runner = BridgeRunner().apply { probeExit = 77 }
        val store = nativeStore(runner, "proof")

        assertFalse(store.isAvailable())
        assertTrue(runner.calls.none { it.command.first() == SECURITY })
    }

    @Test
    fun proof_migration_copies_verifies_then_deletes_only_its_channel_item() {
        val runner = BridgeRunner()
        val secret = "legacy-value \r"
        runner.legacy["app.colter.provider.proof" to "provider"] = secret
        // The proof item must migrate while the unsuffixed service's item stays.
        runner.legacy["app.colter.provider" to "provider"] = "protected-value"
        val store = nativeStore(runner, "proof")

        assertEquals(secret, store.retrieveByProviderId("provider"))
        assertEquals(secret, runner.native["provider"])
        assertNull(runner.legacy["app.colter.provider.proof" to "provider"])
        assertEquals("protected-value", runner.legacy["app.colter.provider" to "provider"])
        // Proof can still resolve references under the v1 namespace, unlike production.
        assertTrue(store.canResolveStorageNamespace("macos-keychain-v1"))

        // CLI calls carry their operation at index 1 and helper calls at index 2, so one list
        // shows the whole migration order.
        val operations = runner.calls.map { call ->
            if (call.command.first() == SECURITY) call.command[1] else call.command[2]
        }
        // The expected order is probe, native miss, legacy read, native write, native read-back
        // for verification, and only then legacy delete.
        assertEquals(
            listOf("probe", "retrieve", "find-generic-password", "store", "retrieve", "delete-generic-password"),
            operations,
        )
    }

    @Test
    fun failed_migration_verification_preserves_legacy_and_removes_the_unverified_copy() {
        val runner = BridgeRunner().apply {
            corruptReadBack = true
            legacy["app.colter.provider.proof" to "provider"] = "legacy-value"
        }

        assertFailsWith<SecureCredentialStoreException> {
            nativeStore(runner, "proof").retrieveByProviderId("provider")
        }
        // The legacy value is kept, the native copy is gone after the failed verification, and no
        // legacy delete ran.
        assertEquals("legacy-value", runner.legacy["app.colter.provider.proof" to "provider"])
        assertNull(runner.native["provider"])
        assertTrue(runner.calls.none { it.command.contains("delete-generic-password") })
    }

    @Test
    fun failed_legacy_cleanup_is_retried_without_losing_the_native_value() {
        // The first CLI delete fails once; later deletes succeed.
        val runner = BridgeRunner().apply { cleanupFailures = 1 }
        val store = nativeStore(runner, "proof")

        // The store fails at legacy cleanup even though the native write succeeded. The next read
        // returns the native value and repeats the delete, giving two delete calls.
        assertFailsWith<SecureCredentialStoreException> {
            store.store("provider", "new-value")
        }
        assertEquals("new-value", store.retrieveByProviderId("provider"))
        assertEquals(2, runner.calls.count { it.command.contains("delete-generic-password") })
    }

    @Test
    fun cli_writes_use_stdin_and_reject_values_the_prompt_cannot_preserve() {
        val runner = BridgeRunner()
        // The dev channel, with no helper program, writes through the CLI.
        val store = DefaultKeychainStore(runtimeBridgeRunner = runner, channel = "dev")

        store.store("provider", "short-value")
        val write = runner.calls.single { it.command.contains("add-generic-password") }
        // -w comes last with no value after it, and stdin supplies the value twice, each copy
        // followed by a newline.
        assertEquals("-w", write.command.last())
        assertFalse(write.command.contains("short-value"))
        assertEquals("short-value\nshort-value\n", write.input)
        assertTrue(write.command.contains("app.colter.provider.dev"))

        // A 129-character value, and values holding a newline, carriage return or NUL, must be
        // rejected before reaching the tool.
        listOf("x".repeat(129), "line\nline", "value\r", "value\u0000").forEach { invalid ->
            assertFailsWith<SecureCredentialStoreException> { store.store("provider", invalid) }
        }
        // There is still one add call, so every rejection happened before the CLI ran.
        assertEquals(1, runner.calls.count { it.command.contains("add-generic-password") })
    }

    @Test
    fun oversized_values_are_rejected_before_any_process_probe() {
        val runner = BridgeRunner()
        assertFailsWith<SecureCredentialStoreException> {
            // 1,048,577 characters fail before even the probe.
            nativeStore(runner).store("provider", "x".repeat(1048577))
        }
        assertTrue(runner.calls.isEmpty())
    }

    @Test
    fun namespaces_are_channel_isolated_and_unknown_channels_are_rejected() {
        // A null channel maps to the dev service.
        assertEquals("app.colter.provider.dev", legacyKeychainService(null))
        listOf("dev", "proof", "release", "production").forEach { channel ->
            assertEquals("app.colter.provider.$channel", legacyKeychainService(channel))
        }
        // Production has no migration source, so the lookup returns null.
        assertNull(legacyMigrationKeychainService("production"))
        assertFailsWith<SecureCredentialStoreException> { legacyKeychainService("other") }
    }

    @Test
    fun command_transport_preserves_stdin_stdout_bytes_and_exit_status() {
        val secret = "round-trip".repeat(2048) + "\n \r\u0000"

        // Runs a real process. /bin/cat echoes stdin, so the output must equal the
        // 20,480-character secret plus newline, space, carriage return and NUL, byte for byte.
        val result = runCredentialCommand(listOf("/bin/cat"), secret)

        assertEquals(0, result.exit)
        assertEquals(secret, result.stdout)
        // /usr/bin/false exits 1, and that status comes back in the result instead of being
        // thrown.
        assertEquals(1, runCredentialCommand(listOf("/usr/bin/false"), null).exit)
    }

    /**
     * Builds a store with a helper program configured and production as the default channel. The
     * path is never executed, because BridgeRunner answers every command.
     */
    private fun nativeStore(
        runner: BridgeRunner,
        channel: String = "production",
    ): DefaultKeychainStore = DefaultKeychainStore(
        runtimeBridgeRunner = runner,
        runtimeBridgeProgram = "/usr/bin/true",
        channel = channel,
    )

    /**
     * One recorded invocation: the full argument list and the stdin text, which is null when none
     * was passed.
     */
    private data class Call(val command: List<String>, val input: String?)

    /**
     * Routes each command by its first argument: SECURITY commands go to the legacy map, and all
     * others are helper operations on the native map. Every call is appended to calls first, so
     * ordering assertions see everything.
     */
    private class BridgeRunner : CredentialCommandRunner {
        val calls = mutableListOf<Call>()
        val native = mutableMapOf<String, String>()
        val legacy = mutableMapOf<Pair<String, String>, String>()
        // Exit returned by probe; a nonzero value makes the helper unavailable.
        var probeExit = 0
        // When true, every native retrieve returns different-value.
        var corruptReadBack = false
        // Number of CLI deletes that fail before deletes start removing items.
        var cleanupFailures = 0
        // When set, this is returned verbatim for every retrieve-group, bypassing the map-driven
        // reply.
        var groupResponse: CredentialCommandResult? = null
        // Exit for remove-group; a nonzero value leaves native unchanged.
        var groupRemovalExit = 0
        // Exit for store-group; a nonzero value skips the write.
        var groupStorageExit = 0
        // Keys visited by the map-driven retrieve-group, in order, including the key where reading
        // stopped.
        val groupReadKeys = mutableListOf<String>()

        override fun run(command: List<String>, input: String?): CredentialCommandResult {
            calls += Call(command, input)
            if (command.first() == SECURITY) {
                // Keychain-list queries succeed with empty output and need no service or account.
                if (command.contains("list-keychains")) return CredentialCommandResult(0, "")
                // Legacy items are addressed by the argument after -s as service and the argument
                // after -a as account.
                val key = command[command.indexOf("-s") + 1] to command[command.indexOf("-a") + 1]
                return when (command[1]) {
                    "add-generic-password" -> CredentialCommandResult(0, "")
                    "find-generic-password" -> legacy[key]?.let { CredentialCommandResult(0, "$it\n") }
                        ?: CredentialCommandResult(44, "")
                    "delete-generic-password" -> {
                        // Each failing delete decrements cleanupFailures, so with 1 only the first
                        // delete fails.
                        if (cleanupFailures > 0) {
                            cleanupFailures -= 1
                            CredentialCommandResult(1, "")
                        } else {
                            legacy.remove(key)
                            CredentialCommandResult(0, "")
                        }
                    }
                    else -> error("unexpected unit-test CLI operation")
                }
            }
            // Helper commands put the operation at index 2 and the provider id, or a JSON key
            // list, at index 3.
            return when (command[2]) {
                "probe" -> CredentialCommandResult(probeExit, "")
                "store" -> {
                    // Stores stdin as the value; requireNotNull fails the test if the value was
                    // passed any other way.
                    native[command[3]] = requireNotNull(input)
                    CredentialCommandResult(0, "")
                }
                "store-group" -> {
                    if (groupStorageExit == 0) {
                        val values = Json.decodeFromString<Map<String, String>>(requireNotNull(input))
                        // The JSON id list in the arguments must name exactly the map keys sent on
                        // stdin.
                        assertEquals(Json.decodeFromString<List<String>>(command[3]).toSet(), values.keys)
                        native += values
                    }
                    CredentialCommandResult(groupStorageExit, "")
                }
                "retrieve" -> native[command[3]]
                    ?.let { CredentialCommandResult(0, if (corruptReadBack) "different-value" else it) }
                    ?: CredentialCommandResult(44, "")
                "retrieve-group" -> groupResponse ?: run {
                    // Example: keys access, refresh and name, with only access stored, give values
                    // holding access and a missing id of refresh; name is never visited.
                    val keys = Json.decodeFromString<List<String>>(command[3])
                    val values = linkedMapOf<String, String>()
                    var missing: String? = null
                    // Reading stops at the first missing or blank value.
                    for (key in keys) {
                        groupReadKeys += key
                        val value = native[key]?.takeIf(String::isNotBlank)
                        if (value == null) {
                            missing = key
                            break
                        }
                        values[key] = value
                    }
                    CredentialCommandResult(
                        0,
                        buildJsonObject {
                            // The reply holds the values object plus missingProviderId, which is
                            // JSON null when every key was found.
                            put("values", JsonObject(values.mapValues { JsonPrimitive(it.value) }))
                            put("missingProviderId", missing?.let(::JsonPrimitive) ?: JsonNull)
                        }.toString(),
                    )
                }
                "remove-group" -> {
                    if (groupRemovalExit == 0) {
                        // Removes only the listed ids, and absent ones are ignored, so repeated
                        // removals succeed.
                        Json.decodeFromString<List<String>>(command[3]).forEach(native::remove)
                    }
                    CredentialCommandResult(groupRemovalExit, "")
                }
                "remove" -> {
                    // Removing an absent id still exits 0.
                    native.remove(command[3])
                    CredentialCommandResult(0, "")
                }
                else -> error("unexpected unit-test native operation")
            }
        }
    }

    private companion object {
        /**
         * The CLI path BridgeRunner uses to tell legacy commands from helper commands. Asserting
         * that no call starts with it shows there was no fallback to the CLI.
         */
        const val SECURITY = "/usr/bin/security"
    }
}
