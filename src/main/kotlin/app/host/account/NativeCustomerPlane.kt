package app.host.account

import app.host.securityPrincipal
import io.ktor.server.application.ApplicationCall
import kotlin.reflect.KClass
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

/** A role as the native customer plane names it (`role.executive`). */
@Serializable
@JvmInline
value class RoleRef(val raw: String)

/** A Business a native principal may act in. */
@Serializable
@JvmInline
value class TenantRef(val value: String)

/** What a scope check asks of a principal: a role of the native plane or of Company HQ. */
sealed interface ScopeRequirement

/** The one role the native plane confers: the Executive of the account's entitled Businesses. */
@Serializable
enum class ControlRole(val roles: List<RoleRef>) : ScopeRequirement {
    /**
     * The only constant, so every principal this plane builds carries this role.
     */
    Executive(listOf(RoleRef("role.executive"))),
}

/** A Company HQ (founder) role; a native customer principal never holds one. */
data class CompanyRole(val role: RoleRef) : ScopeRequirement

/**
 * Only used as a ScopeRequirement, which a native principal never satisfies.
 */
object CompanyRoles {
    val READ = CompanyRole(RoleRef("role.company.read"))
}

/** The kinds of tenant a principal's scopes may reference; a customer never sees the tool runtime's. */
@Serializable
enum class TenantReferenceDto { Business, ToolRuntime }

/** One entitled Business of a native principal; the [active] one is where its requests act. */
@Serializable
data class NativeCustomerScope(val tenantId: TenantRef, val active: Boolean)

object NativeCustomerPlane {
    /** The desktop customer as the native plane admits it: the account ([subject]), its role and Businesses. */
    @Serializable
    data class Principal(
        val subject: String,
        val role: ControlRole,
        val scopes: List<NativeCustomerScope>,
    )

    /** The Executive principal of [accountId] over [tenantIds], the first one active. */
    fun principal(accountId: String, tenantIds: List<String>) = Principal(
        accountId,
        ControlRole.Executive,
        tenantIds.mapIndexed { index, tenantId -> NativeCustomerScope(TenantRef(tenantId), index == 0) },
    )
}

/**
 * Null when no scope is active; callers treat that as having no Business to act in.
 */
fun currentActiveTenantId(scopes: List<NativeCustomerScope>): TenantRef? = scopes.firstOrNull { it.active }?.tenantId

/** The tenant kinds [scopes] reference: only Businesses. */
fun visibleTenantReferences(scopes: List<NativeCustomerScope>): Set<TenantReferenceDto> =
    if (scopes.isEmpty()) emptySet() else setOf(TenantReferenceDto.Business)

/**
 * Allowed carries the active Business id as a plain string; Denied carries no reason.
 */
sealed interface ScopeDecision
data class Allowed(val tenantId: String) : ScopeDecision
data object Denied : ScopeDecision

/** The answer of [checkScope] on [resource]. */
data class ScopeCheck(val resource: KClass<*>, val decision: ScopeDecision)

/** Allowed in the active Business when [required] is the principal's own role; anything else is denied. */
fun checkScope(principal: NativeCustomerPlane.Principal, required: ScopeRequirement, resource: KClass<*>): ScopeCheck {
    val tenant = currentActiveTenantId(principal.scopes)
    /**
     * A CompanyRole never equals a ControlRole, so any Company HQ requirement is always Denied
     * here. A principal with no active scope is also Denied, even when the role matches.
     */
    return ScopeCheck(resource, if (required == principal.role && tenant != null) Allowed(tenant.value) else Denied)
}

/** How a native principal derivation ended. */
sealed interface NativeCustomerPrincipalDerivation {
    data class Derived(val principal: NativeCustomerPlane.Principal) : NativeCustomerPrincipalDerivation
    data object NoEntitledBusiness : NativeCustomerPrincipalDerivation
    data object SessionChanged : NativeCustomerPrincipalDerivation
}

/** A principal derived for [accountId] over [tenantIds]; it carries no token content. */
data class NativeCustomerPrincipalDerivationAuditEvent(val accountId: String, val tenantIds: List<String>) {
    /**
     * Only ids are written, with tenantIds kept in the given order. For example,
     * {"type":"native_customer_principal_derived","accountId":"a1","tenantIds":["b1","b2"]}.
     */
    fun serialize(): String = buildJsonObject {
        put("type", EventType)
        put("accountId", accountId)
        putJsonArray("tenantIds") { tenantIds.forEach { add(it) } }
    }.toString()

    companion object {
        const val EventType = "native_customer_principal_derived"
    }
}

/** The native plane's view of the caller `protectRoutes` admitted through the principal resolver. */
fun ApplicationCall.nativeCustomerPrincipal(): NativeCustomerPlane.Principal {
    // Throws IllegalStateException when no security principal was admitted. The order of the
    // human's tenant memberships decides which Business becomes the active one.
    val human = checkNotNull(securityPrincipal) { "No native customer principal was admitted" }.human
    return NativeCustomerPlane.principal(human.userId, human.tenantMemberships)
}
