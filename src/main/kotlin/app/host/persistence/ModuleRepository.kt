/*
 * Reads and writes the module platform's rows through one Database, with each method opening its
 * own connection or transaction. A definition is loaded in two steps: readDefinition maps the
 * module_definition row, and withCapabilities then queries that definition's capabilities and
 * copies them in. Writes that touch several rows, such as a definition with its capabilities or an
 * entitlement replacement, run in one transaction, while single-row writes use a plain connection.
 * Connection rows are read through the ConnectionRepository held in connections.
 */
package app.host.persistence

import app.shared.contracts.http.CatalogueVisibilityDto
import app.shared.contracts.http.EntitlementStatusDto
import app.shared.contracts.http.ModuleAssignmentDto
import app.shared.contracts.http.ModuleCapabilityDto
import app.shared.contracts.http.ModuleDefinitionDto
import app.shared.contracts.http.ModuleEntitlementDto
import app.shared.contracts.http.ModuleLifecycleDto
import app.shared.contracts.http.ModuleTenantDto
import app.shared.contracts.http.OfferDto
import app.shared.contracts.http.OfferStatusDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The module platform's rows: its tenants, the module definitions with their capabilities, the
 * offers of the commercial catalogue, each tenant's entitlement projection, its assignments and
 * its connections (the `module_connection` rows of [ConnectionRepository]).
 */
class ModuleRepository(private val database: Database) {
    /**
     * Built over the same Database, so connection listings read the same store as the rest of this
     * class.
     */
    private val connections = ConnectionRepository(database)

    fun createTenant(id: String, slug: String, name: String, workspaceId: String?, isPersonal: Boolean): ModuleTenantDto {
        // The creation time is taken here and returned unchanged, so the caller gets the same
        // instant that is stored as its ISO-8601 string.
        val tenant = ModuleTenantDto(id, slug, name, workspaceId, isPersonal, Clock.System.now())
        // The slug index is unique, so a second tenant with a slug already in use is rejected by
        // the insert.
        database.withConnection { c ->
            c.update(
                "INSERT INTO module_tenant(id, display_name, created_at, slug, workspace_id, is_personal) VALUES (?,?,?,?,?,?)",
                tenant.id, tenant.name, tenant.createdAt.toString(), tenant.slug, tenant.workspaceId, tenant.isPersonal,
            )
        }
        return tenant
    }

    /**
     * The unique slug index allows at most one row, so singleOrNull yields the tenant, or null
     * when no slug matches.
     */
    fun tenantBySlug(slug: String): ModuleTenantDto? = database.withConnection { c ->
        c.query("SELECT * FROM module_tenant WHERE slug = ?", slug) { r ->
            ModuleTenantDto(
                r.getString("id"), r.getString("slug"), r.getString("display_name"), r.getString("workspace_id"),
                r.bool("is_personal"), Instant.parse(r.getString("created_at")),
            )
        }.singleOrNull()
    }

    /** Every definition, oldest first, with its capabilities. */
    fun listModuleDefinitions(): List<ModuleDefinitionDto> = database.withConnection { c ->
        c.query("SELECT * FROM module_definition ORDER BY created_at, id", map = ::readDefinition)
    }.map(::withCapabilities)

    /**
     * Looks up by primary key and returns null when there is no row; otherwise a second query
     * loads the definition's capabilities.
     */
    fun moduleDefinition(id: String): ModuleDefinitionDto? = database.withConnection { c ->
        c.query("SELECT * FROM module_definition WHERE id = ?", id, map = ::readDefinition).singleOrNull()
    }?.let(::withCapabilities)

    /**
     * Works like moduleDefinition, but matches on the unique key column instead of the id.
     */
    fun moduleDefinitionByKey(key: String): ModuleDefinitionDto? = database.withConnection { c ->
        c.query("""SELECT * FROM module_definition WHERE "key" = ?""", key, map = ::readDefinition).singleOrNull()
    }?.let(::withCapabilities)

    /** Inserts a definition and its capabilities in one transaction. */
    fun insertModuleDefinition(definition: ModuleDefinitionDto) {
        // Splits the version on dots, so "2.10.3" gives 2, 10 and 3. With fewer than three parts
        // the destructuring throws, and a non-numeric part makes toLong throw, both before
        // anything is written. Leading zeros are lost: "1.02.0" is stored as 1, 2, 0 and read back
        // as "1.2.0".
        val (major, minor, patch) = definition.version.split('.').map(String::toLong)
        val now = Clock.System.now().toString()
        database.transaction { c ->
            c.update(
                """INSERT INTO module_definition(id, "key", name, description, category, provider, connector_type,
                   version_major, version_minor, version_patch, lifecycle_status, entitlement_mode, billing_metric,
                   created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
                definition.id, definition.key, definition.name, definition.description, definition.category,
                definition.provider, definition.connectorType, major, minor, patch, definition.lifecycleStatus.name,
                definition.entitlementMode, definition.billingMetric, now, now,
            )
            // Each capability is written in the same transaction as its definition.
            for (capability in definition.capabilities) {
                // The capability id joins the definition id and the capability key, as in
                // "mod-7:read", so two capabilities with the same key in one definition would
                // produce the same primary key.
                c.update(
                    """INSERT INTO module_capability(id, module_id, "key", name, "write", description) VALUES (?,?,?,?,?,?)""",
                    "${definition.id}:${capability.key}", definition.id, capability.key, capability.name,
                    capability.write, capability.description,
                )
            }
        }
    }

    /**
     * Ordered by sort_order, then age, then id as the last tiebreak; insertOffer always writes
     * sort_order 0, so age decides among those offers.
     */
    fun listOffers(): List<OfferDto> = database.withConnection { c ->
        c.query("SELECT * FROM commercial_offer ORDER BY sort_order, created_at, id") { r ->
            OfferDto(
                r.getString("id"), r.getString("module_id"), r.getString("name"), r.getString("description"),
                r.getString("offer_type"), OfferStatusDto.valueOf(r.getString("status")), r.getString("billing_metric"),
                CatalogueVisibilityDto.valueOf(r.getString("visibility")), r.bool("is_public"),
            )
        }
    }

    /**
     * Stores a new offer with sort_order fixed at 0 and one timestamp for both created_at and
     * updated_at. Enum fields are stored by name, so listOffers can read them back with valueOf
     * only while those names stay the same.
     */
    fun insertOffer(offer: OfferDto) {
        val now = Clock.System.now().toString()
        database.withConnection { c ->
            c.update(
                """INSERT INTO commercial_offer(id, module_id, name, description, offer_type, status, billing_metric,
                   visibility, is_public, sort_order, created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)""",
                offer.id, offer.moduleId, offer.name, offer.description, offer.offerType, offer.status.name,
                offer.billingMetric, offer.visibility.name, offer.isPublic, 0L, now, now,
            )
        }
    }

    /**
     * The (tenant_id, module_id) primary key allows one row, so the result is that projection or
     * null; a null valid_until stays null and is not parsed.
     */
    fun entitlement(tenantId: String, moduleId: String): ModuleEntitlementDto? = database.withConnection { c ->
        c.query("SELECT * FROM module_entitlement WHERE tenant_id = ? AND module_id = ?", tenantId, moduleId) { r ->
            ModuleEntitlementDto(
                r.getString("tenant_id"), r.getString("module_id"), EntitlementStatusDto.valueOf(r.getString("status")),
                r.getString("valid_until")?.let(Instant::parse), Instant.parse(r.getString("updated_at")),
            )
        }.singleOrNull()
    }

    /** Writes the projection of the tenant's entitlement to the module, replacing the one before. */
    fun saveEntitlement(entitlement: ModuleEntitlementDto) {
        // Delete then insert replaces the row under the (tenant_id, module_id) key, and both steps
        // run in one transaction. When there was no earlier row, the delete removes nothing.
        database.transaction { c ->
            c.update("DELETE FROM module_entitlement WHERE tenant_id = ? AND module_id = ?", entitlement.tenantId, entitlement.moduleId)
            c.update(
                "INSERT INTO module_entitlement(tenant_id, module_id, status, valid_until, updated_at) VALUES (?,?,?,?,?)",
                entitlement.tenantId, entitlement.moduleId, entitlement.status.name,
                entitlement.validUntil?.toString(), entitlement.updatedAt.toString(),
            )
        }
    }

    /**
     * Returns one tenant's assignments in creation order, with id breaking ties between rows
     * created at the same time.
     */
    fun listAssignments(tenantId: String): List<ModuleAssignmentDto> = database.withConnection { c ->
        c.query("SELECT * FROM module_assignment WHERE tenant_id = ? ORDER BY created_at, id", tenantId) { r ->
            ModuleAssignmentDto(
                r.getString("id"), r.getString("tenant_id"), r.getString("module_id"), r.getString("agent_id"),
                Instant.parse(r.getString("created_at")),
            )
        }
    }

    fun listConnections(tenantId: String): List<ConnectionRecord> = connections.listForTenant(tenantId)

    /**
     * Maps one module_definition row without reading capabilities. The version string is rebuilt
     * from the three integer columns, so 2, 10 and 3 give "2.10.3".
     */
    private fun readDefinition(r: ResultSet) = ModuleDefinitionDto(
        id = r.getString("id"),
        key = r.getString("key"),
        name = r.getString("name"),
        description = r.getString("description"),
        category = r.getString("category"),
        provider = r.getString("provider"),
        connectorType = r.getString("connector_type"),
        version = "${r.getLong("version_major")}.${r.getLong("version_minor")}.${r.getLong("version_patch")}",
        lifecycleStatus = ModuleLifecycleDto.valueOf(r.getString("lifecycle_status")),
        entitlementMode = r.getString("entitlement_mode"),
        billingMetric = r.getString("billing_metric"),
    )

    /**
     * Runs one query per definition on its own connection, so listing n definitions costs n + 1
     * queries. Capabilities come back sorted by key, and the rest of the definition is copied
     * unchanged.
     */
    private fun withCapabilities(definition: ModuleDefinitionDto): ModuleDefinitionDto = definition.copy(
        capabilities = database.withConnection { c ->
            c.query("""SELECT * FROM module_capability WHERE module_id = ? ORDER BY "key"""", definition.id) { r ->
                ModuleCapabilityDto(r.getString("key"), r.getString("name"), r.bool("write"), r.getString("description"))
            }
        },
    )
}
