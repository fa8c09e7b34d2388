/*
 * Maps the commercial area onto SQL tables: customers, tenants, mandates and audit events have
 * columned tables of their own, while every other tenant-scoped kind goes through a TenantRecords
 * helper built with a kind name and a serializer. Each write takes its tenant id and record id
 * from the object being stored, so the record itself decides which tenant's rows it lands in.
 * Instances are paired with a live-slot record keyed by tenant and Executive, and the slot and
 * instance changes run together inside one transaction. Audit events are hashed on write and read
 * back in seq order, not by timestamp.
 */
package app.host.persistence

import app.shared.contracts.http.EntitlementSourceDto
import app.shared.contracts.http.EntitlementSourceTypeDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.domain.AutonomyProfile
import app.shared.domain.CommercialCustomer
import app.shared.domain.CommercialSubscription
import app.shared.domain.CommercialTenant
import app.shared.domain.CustomerExecutiveInstance
import app.shared.domain.CustomerMandate
import app.shared.domain.CustomerStatus
import app.shared.domain.DesignPartnerProfile
import app.shared.domain.ExecutiveCertificate
import app.shared.domain.ExecutiveEntitlement
import app.shared.domain.InstanceLifecycleState
import app.shared.domain.ProvisioningTransitionRecord
import app.shared.domain.TenantStatus
import java.security.MessageDigest
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Customers, tenants and the tenant-scoped commercial records of each tenant. */
class CommercialRepository(private val database: Database) {
    /**
     * Each field below is one record kind sharing the same helper; the string is the kind it is
     * stored under, so renaming one leaves rows already written under the old kind out of that
     * kind's reads.
     */
    private val subscriptions = TenantRecords(database, "subscription", CommercialSubscription.serializer())
    private val entitlements = TenantRecords(database, "entitlement", ExecutiveEntitlement.serializer())
    private val instances = TenantRecords(database, "executive-instance", CustomerExecutiveInstance.serializer())
    /** One row per live (not CLOSED) instance of an Executive in a tenant: the unique record id makes a second one collide. */
    private val liveInstanceSlots = TenantRecords(database, "live-instance-slot", String.serializer())
    private val certificates = TenantRecords(database, "certificate", ExecutiveCertificate.serializer())
    private val transitions = TenantRecords(database, "provisioning-transition", ProvisioningTransitionRecord.serializer())
    private val designPartners = TenantRecords(database, "design-partner", DesignPartnerProfile.serializer())
    private val autonomyProfiles = TenantRecords(database, "autonomy-profile", AutonomyProfile.serializer())
    // --- module platform ---
    private val entitlementSources = TenantRecords(database, "entitlement-source", EntitlementSourceDto.serializer())

    /**
     * The block receives no connection; the repository calls inside it open theirs through the
     * database as usual. insertInstance and updateInstance use this to keep their two writes
     * together.
     */
    fun <T> transaction(block: () -> T): T = database.transaction { block() }

    /**
     * Status is stored by enum name and createdAt as the Instant's ISO text, which is the form
     * loadCustomer parses back.
     */
    fun insertCustomer(customer: CommercialCustomer) {
        database.withConnection { c ->
            c.update(
                "INSERT INTO commercial_customer(customer_id, legal_name, status, created_at) VALUES (?,?,?,?)",
                customer.customerId, customer.legalName, customer.status.name, customer.createdAt.toString(),
            )
        }
    }

    /**
     * singleOrNull gives null when no row matches; a stored status that is no longer an enum
     * constant makes valueOf throw rather than return null.
     */
    fun loadCustomer(customerId: String): CommercialCustomer? = database.withConnection { c ->
        c.query("SELECT * FROM commercial_customer WHERE customer_id = ?", customerId) { r ->
            CommercialCustomer(
                r.getString("customer_id"), r.getString("legal_name"),
                CustomerStatus.valueOf(r.getString("status")), Instant.parse(r.getString("created_at")),
            )
        }.singleOrNull()
    }

    /**
     * Updating a customer id with no row changes nothing and reports nothing.
     */
    fun updateCustomerStatus(customerId: String, status: CustomerStatus) {
        database.withConnection { c ->
            c.update("UPDATE commercial_customer SET status = ? WHERE customer_id = ?", status.name, customerId)
        }
    }

    fun insertTenant(tenant: CommercialTenant) {
        database.withConnection { c ->
            c.update(
                "INSERT INTO commercial_tenant(tenant_id, customer_id, environment, status, created_at) VALUES (?,?,?,?,?)",
                tenant.tenantId, tenant.customerId, tenant.environment, tenant.status.name, tenant.createdAt.toString(),
            )
        }
    }

    /**
     * The row mapping is shared with readTenant, so the column names there must match this table.
     */
    fun loadTenant(tenantId: String): CommercialTenant? = database.withConnection { c ->
        c.query("SELECT * FROM commercial_tenant WHERE tenant_id = ?", tenantId, map = ::readTenant).singleOrNull()
    }

    fun updateTenantStatus(tenantId: String, status: TenantStatus) {
        database.withConnection { c ->
            c.update("UPDATE commercial_tenant SET status = ? WHERE tenant_id = ?", status.name, tenantId)
        }
    }

    /**
     * Columns are read by name into the positional constructor, so their order must follow the
     * constructor's parameters.
     */
    private fun readTenant(r: ResultSet) = CommercialTenant(
        r.getString("tenant_id"), r.getString("customer_id"), r.getString("environment"),
        TenantStatus.valueOf(r.getString("status")), Instant.parse(r.getString("created_at")),
    )

    /**
     * Insert and update take tenant and record id from the subscription itself, so an update only
     * reaches a row stored under the same tenant.
     */
    fun insertSubscription(subscription: CommercialSubscription) =
        subscriptions.insert(subscription.tenantId, subscription.subscriptionId, subscription)
    fun updateSubscription(subscription: CommercialSubscription) =
        subscriptions.update(subscription.tenantId, subscription.subscriptionId, subscription)
    fun loadSubscription(tenantId: String, subscriptionId: String): CommercialSubscription? = subscriptions.find(tenantId, subscriptionId)
    fun loadSubscriptions(tenantId: String): List<CommercialSubscription> = subscriptions.list(tenantId)
    /**
     * Reads every subscription of the tenant and picks the last match in list order in memory; if
     * list returns oldest first, this is the most recently inserted subscription for that
     * Executive, whatever its dates say.
     */
    fun loadLatestSubscriptionForExecutive(tenantId: String, executiveId: String): CommercialSubscription? =
        subscriptions.list(tenantId).lastOrNull { it.executiveId == executiveId }

    fun insertEntitlement(entitlement: ExecutiveEntitlement) =
        entitlements.insert(entitlement.tenantId, entitlement.entitlementId, entitlement)
    /** Writes only within the entitlement's own tenant: a record carrying another tenant id changes nothing. */
    fun updateEntitlement(entitlement: ExecutiveEntitlement) =
        entitlements.update(entitlement.tenantId, entitlement.entitlementId, entitlement)
    fun loadEntitlement(tenantId: String, entitlementId: String): ExecutiveEntitlement? = entitlements.find(tenantId, entitlementId)
    fun loadEntitlements(tenantId: String): List<ExecutiveEntitlement> = entitlements.list(tenantId)

    /** Inserts the instance with its live slot in one transaction; a second live instance of the Executive collides. */
    fun insertInstance(instance: CustomerExecutiveInstance) = transaction {
        // A CLOSED instance takes no slot, so inserting an instance that is already closed never
        // blocks or is blocked by a live one.
        if (instance.lifecycleState != InstanceLifecycleState.CLOSED) {
            // The slot is written before the instance, so a collision on the slot, for example
            // tenant t1 and Executive cfo both giving key t1/cfo, stops the call before the
            // instance row is written.
            liveInstanceSlots.insert(instance.tenantId, slot(instance), instance.instanceId)
        }
        instances.insert(instance.tenantId, instance.instanceId, instance)
    }

    /** Updates the instance; closing it frees its live slot for a new instance. */
    fun updateInstance(instance: CustomerExecutiveInstance) = transaction {
        // The Boolean from update tells whether a stored row under this tenant and instance id was
        // changed.
        val updated = instances.update(instance.tenantId, instance.instanceId, instance)
        // The slot is freed only after a successful update to CLOSED; an update that matched no
        // row leaves the slot as it was.
        if (updated && instance.lifecycleState == InstanceLifecycleState.CLOSED) {
            liveInstanceSlots.delete(instance.tenantId, slot(instance))
        }
        // Returned so callers can tell an unknown instance from a changed one.
        updated
    }

    fun loadInstance(tenantId: String, instanceId: String): CustomerExecutiveInstance? = instances.find(tenantId, instanceId)
    fun loadInstances(tenantId: String): List<CustomerExecutiveInstance> = instances.list(tenantId)

    fun insertCertificate(certificate: ExecutiveCertificate) =
        certificates.insert(certificate.tenantId, certificate.certificateId, certificate)
    fun updateCertificate(certificate: ExecutiveCertificate) =
        certificates.update(certificate.tenantId, certificate.certificateId, certificate)
    fun loadCertificate(tenantId: String, certificateId: String): ExecutiveCertificate? = certificates.find(tenantId, certificateId)

    /**
     * Transitions are stored under their own id in the tenant, with no uniqueness on reality;
     * loadProvisioningHistory filters by reality in memory.
     */
    fun insertProvisioningTransition(record: ProvisioningTransitionRecord) = transitions.insert(record.tenantId, record.id, record)
    /** The transitions of one reality in the order they were appended, whatever their timestamps say. */
    fun loadProvisioningHistory(tenantId: String, reality: String): List<ProvisioningTransitionRecord> =
        transitions.list(tenantId).filter { it.reality == reality }

    fun insertDesignPartnerProfile(profile: DesignPartnerProfile) = designPartners.insert(profile.tenantId, profile.profileId, profile)

    /**
     * The whole mandate is stored as JSON in body, with tenant, instance and creation time copied
     * into columns so they can be looked up and indexed without decoding.
     */
    fun insertMandate(mandate: CustomerMandate) {
        database.withConnection { c ->
            c.update(
                "INSERT INTO customer_mandate(mandate_id, tenant_id, instance_id, body, created_at) VALUES (?,?,?,?,?)",
                mandate.mandateId, mandate.tenantId, mandate.instanceId,
                json.encodeToString(CustomerMandate.serializer(), mandate), mandate.createdAt.toString(),
            )
        }
    }

    /**
     * Both tenant and mandate id must match, so asking with another tenant's id gives null even
     * when the mandate id exists.
     */
    fun loadMandate(tenantId: String, mandateId: String): CustomerMandate? = database.withConnection { c ->
        c.query("SELECT body FROM customer_mandate WHERE tenant_id = ? AND mandate_id = ?", tenantId, mandateId) {
            json.decodeFromString(CustomerMandate.serializer(), it.getString("body"))
        }.singleOrNull()
    }

    fun insertAutonomyProfile(profile: AutonomyProfile) = autonomyProfiles.insert(profile.tenantId, profile.profileId, profile)

    /**
     * Appends an audit event for a material commercial operation, hashed so later tampering shows;
     * its type is the event's leading word (`FINANCE_IMPORT` of `FINANCE_IMPORT:...`) unless [eventType] is given.
     */
    fun appendCommercialAudit(
        tenantId: String, entityKind: String, entityId: String, event: String,
        at: String = Clock.System.now().toString(), eventType: String = event.substringBefore(':'),
    ) {
        // The hash covers tenant, entity kind, entity id, event and time joined by pipes, but not
        // eventType; an event with no colon, such as CREATED, gets that whole text as its type.
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
        val hash = MessageDigest.getInstance("SHA-256").digest("$tenantId|$entityKind|$entityId|$event|$at".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The time that was hashed is the same one stored in occurred_at, so a check can recompute
        // the hash from the stored row.
        database.withConnection { c ->
            c.update(
                "INSERT INTO commercial_audit_event(tenant_id, entity_kind, entity_id, event, event_type, content_hash, occurred_at) VALUES (?,?,?,?,?,?,?)",
                tenantId, entityKind, entityId, event, eventType, hash, at,
            )
        }
    }

    /**
     * Only the event text is returned, in seq order; hash, type and time stay in the table.
     */
    fun loadCommercialAudit(tenantId: String, entityKind: String, entityId: String): List<String> = database.withConnection { c ->
        c.query(
            "SELECT event FROM commercial_audit_event WHERE tenant_id = ? AND entity_kind = ? AND entity_id = ? ORDER BY seq",
            tenantId, entityKind, entityId,
        ) { it.getString("event") }
    }

    // --- module platform ---
    /** Records one source of a tenant's entitlement to a module (see [EntitlementSourceDto]). */
    fun createEntitlementSource(
        id: String,
        tenantId: String,
        moduleId: String,
        sourceType: EntitlementSourceTypeDto,
        sourceReference: String,
        sourceVersion: String?,
        status: EntitlementStatusDto,
        startsAt: Instant,
        expiresAt: Instant?,
        revokedAt: Instant?,
    ): EntitlementSourceDto {
        // The DTO is built here from the arguments, so the stored record and the returned value
        // hold the same fields.
        val source = EntitlementSourceDto(id, tenantId, moduleId, sourceType, sourceReference, sourceVersion, status, startsAt, expiresAt, revokedAt)
        // Stored under the tenant it names, with the source id as record id.
        entitlementSources.insert(tenantId, id, source)
        return source
    }

    /** The tenant's entitlement sources of every module, oldest first. */
    fun entitlementSourcesForTenant(tenantId: String): List<EntitlementSourceDto> = entitlementSources.list(tenantId)

    /** Ends a source as EXPIRED at [at]; only the source's own tenant can change it. */
    fun expireEntitlementSource(source: EntitlementSourceDto, at: Instant): Boolean = entitlementSources.update(
        source.tenantId, source.id, source.copy(status = EntitlementStatusDto.EXPIRED, revokedAt = at),
    )

    /**
     * The key joins tenant and Executive, so each pair has one slot however many instances it has
     * had.
     */
    private fun slot(instance: CustomerExecutiveInstance) = "${instance.tenantId}/${instance.executiveId}"

    private companion object {
        /**
         * encodeDefaults writes fields even when they hold default values, and ignoreUnknownKeys
         * lets bodies with fields no longer in the class still decode.
         */
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    }
}
