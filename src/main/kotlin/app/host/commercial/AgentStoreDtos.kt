package app.host.commercial

import kotlinx.serialization.Serializable

/** Who buys: a person's own workspace or an organisation's (a control-plane PERSONAL or BUSINESS workspace). */
@Serializable
enum class StoreWorkspaceCustomerType { INDIVIDUAL, ORGANISATION }

/**
 * What kind of sale an item is. Only store products (COLTER's own and marketplace agents) are
 * listed in the store; assessments, hosting and a workspace's private agents are sold or made
 * elsewhere and are only named as boundaries.
 */
@Serializable
enum class StoreCommercialCategory {
    /**
     * Each constant is serialized by its name, so renaming one changes the value clients receive.
     * This is also the fallback of commercialCategoryOf for any category it does not recognise,
     * and the default category of a product.
     */
    COLTER_STORE_PRODUCT,
    /**
     * Reached only by the exact store category MARKETPLACE_AGENT, never by id. Such a product gets
     * a financial gate code and no checkout until its financial-controls flag is true.
     */
    MARKETPLACE_AGENT,
    /**
     * Chosen by a category starting with ASSESSMENT or an id starting "assessment-". It is checked
     * before hosting, so these rules win when both match.
     */
    ASSESSMENT_ONE_TIME,
    /**
     * Chosen by a category starting with HOSTING or an id starting "hosting-", unless the
     * assessment rule matched first.
     */
    HOSTING_SUBSCRIPTION,
    /**
     * Chosen by the exact category PRIVATE_WORKSPACE_AGENT or an id starting "private-agent-",
     * after the assessment and hosting rules.
     */
    PRIVATE_WORKSPACE_AGENT,
}

/** A price as the store shows it; `commercialStatus` is PROPOSED_PRICE while the product cannot be bought. */
@Serializable
data class AgentStorePriceDto(
    val amountMinor: Long,
    val currency: String,
    val billingFrequency: String,
    val commercialStatus: String,
)

/** Monthly limits of a product or a purchase. The host never grants unlimited inference. */
@Serializable
data class AgentStoreUsageLimitsDto(
    val monthlyTurns: Int? = null,
    val monthlyTokenAllowance: Long? = null,
    val maxMonthlySpendMinor: Long? = null,
    val unlimitedInferenceAllowed: Boolean = false,
)

/** What the control plane counts as used and left of a purchase this period. */
@Serializable
data class AgentStoreUsageAllowanceDto(
    val periodKey: String? = null,
    val monthlyTurnsLimit: Int? = null,
    val monthlyTurnsConsumed: Int? = null,
    val monthlyTurnsRemaining: Int? = null,
    val monthlyTokenAllowanceLimit: Long? = null,
    val monthlyTokensConsumed: Long? = null,
    val monthlyTokensRemaining: Long? = null,
    val maxMonthlySpendMinorLimit: Long? = null,
    val monthlySpendMinorConsumed: Long? = null,
    val monthlySpendMinorRemaining: Long? = null,
)

/** Whether the product's executive runs on this host: registered, able to chat, with a model route. */
@Serializable
data class AgentStoreRuntimeReadinessDto(
    val executiveRegistered: Boolean = false,
    val executiveName: String? = null,
    val conversationSupported: Boolean = false,
    val modelRoutingCompatible: Boolean = false,
)

/** One product as the store lists it, after the host's own gates (activation, financial controls, licence). */
@Serializable
data class AgentStoreProductDto(
    val productId: String,
    val name: String = "",
    val storeCategory: String = "",
    val category: StoreCommercialCategory = StoreCommercialCategory.COLTER_STORE_PRODUCT,
    val canonicalAgentId: String? = null,
    val publisher: String = "",
    val sourcePublisher: String = "",
    val publisherType: String? = null,
    val purpose: String = "",
    val plainEnglishPurpose: String = "",
    val supportedCustomerTypes: List<String> = emptyList(),
    val price: AgentStorePriceDto,
    val priceMinor: Long = 0,
    val verifiedEffectivePriceMinor: Long = 0,
    val currency: String = "",
    val billingFrequency: String = "",
    val prerequisites: List<String> = emptyList(),
    val includedTools: List<String> = emptyList(),
    val bundledAgentProductIds: List<String> = emptyList(),
    val usageLimits: AgentStoreUsageLimitsDto = AgentStoreUsageLimitsDto(),
    val modelCompatibility: List<String> = emptyList(),
    val integrationRequirements: List<String> = emptyList(),
    val licenceScope: String = "",
    val supportPolicy: String = "",
    val productVersion: String = "",
    val availability: String = "",
    val previewOnly: Boolean = false,
    val checkoutEnabled: Boolean = false,
    val checkoutAvailable: Boolean = false,
    val financialGateCode: String? = null,
    val productKind: String? = null,
    val billingModel: String? = null,
    val mission12FinancialControlsPassed: Boolean = false,
    val requiresActivePlatformLicence: Boolean = false,
    val activePlatformLicenceSatisfied: Boolean = true,
    val platformLicenceWarning: String? = null,
    val unlimitedInferenceIncluded: Boolean = false,
    val aiInferenceCostResponsibility: String? = null,
    val thirdPartyApiCostResponsibility: String? = null,
    val optionalUsagePackageEnabled: Boolean = false,
    val usagePackPriceMinor: Long? = null,
    val usagePackExtraTurns: Int? = null,
    val usagePackExtraTokens: Long? = null,
    val appleAppStoreSku: String? = null,
    val googlePlayProductId: String? = null,
    val publisherSupportEmail: String? = null,
    val commissionBps: Int? = null,
    val unsupportedUseDisclosures: List<String> = emptyList(),
    val entitled: Boolean = false,
    val callerSeatStatus: String = "NOT_PURCHASED",
    val remainingUsageAllowance: AgentStoreUsageAllowanceDto? = null,
    val runtimeReadiness: AgentStoreRuntimeReadinessDto = AgentStoreRuntimeReadinessDto(),
)

/** Items of another kind of sale that the control plane returned and the store keeps apart. */
@Serializable
data class AgentStoreCommercialBoundaryDto(
    val category: StoreCommercialCategory,
    val separatedProductIds: List<String>,
)

/** The store catalogue for the caller's workspace; the same on every device surface. */
@Serializable
data class AgentStoreCatalogueResponseDto(
    val accountId: String,
    val workspaceId: String,
    val workspaceType: StoreWorkspaceCustomerType,
    val requestedSurface: String? = null,
    val crossDeviceDiscoveryConsistent: Boolean = true,
    val products: List<AgentStoreProductDto>,
    val privateWorkspaceAgents: List<AgentStoreProductDto> = emptyList(),
    val distinctCommercialBoundaries: List<AgentStoreCommercialBoundaryDto> = emptyList(),
)

/** One product with the disclosures a buyer must see before buying, and which of them are missing. */
@Serializable
data class AgentStoreProductDetailResponseDto(
    val product: AgentStoreProductDto,
    val requiredFieldCount: Int,
    val allRequiredFieldsPresent: Boolean,
    val missingRequiredFields: List<String> = emptyList(),
)

/** A purchase as the control plane recorded it. */
@Serializable
data class AgentStorePurchaseRecordDto(
    val purchaseId: String,
    val tenantId: String? = null,
    val accountId: String? = null,
    val workspaceType: StoreWorkspaceCustomerType? = null,
    val productId: String = "",
    val storeCategory: String? = null,
    val productKind: String? = null,
    val billingModel: String? = null,
    val paymentChannel: String? = null,
    val verificationReceiptId: String? = null,
    val devicePlatform: String? = null,
    val productVersion: String? = null,
    val purchasedProductVersion: String? = null,
    val purchasedBundleVersion: String? = null,
    val licenceScope: String? = null,
    val seatQuantity: Int = 1,
    val verifiedPriceMinor: Long = 0,
    val currency: String? = null,
    val billingFrequency: String? = null,
    val unlockedToolIds: List<String> = emptyList(),
    val unlockedAgentProductIds: List<String> = emptyList(),
    val usageLimitsSnapshot: AgentStoreUsageLimitsDto = AgentStoreUsageLimitsDto(),
    val usedMonthlyTurns: Int? = null,
    val usedMonthlyTokens: Long? = null,
    val status: String = "",
    val settlementReference: String? = null,
    val createdAt: String? = null,
    val revokedAt: String? = null,
    val revokedReason: String? = null,
)

/** The workspace's purchases. */
@Serializable
data class AgentStorePurchaseListResponseDto(val workspaceId: String, val purchases: List<AgentStorePurchaseRecordDto>)

/** One seat of an organisation's purchase assigned to a member. */
@Serializable
data class AgentStoreSeatDto(
    val seatAssignmentId: String? = null,
    val purchaseId: String? = null,
    val tenantId: String? = null,
    val productId: String? = null,
    val memberAccountId: String,
    val licenceRole: String? = null,
    val status: String,
    val assignedByAccountId: String? = null,
    val assignedAt: String? = null,
    val revokedAt: String? = null,
)

/**
 * The seats assigned for one product. Each entry decodes through seatOf, so every seat must carry
 * a memberAccountId and a status.
 */
@Serializable
data class AgentStoreSeatListResponseDto(val productId: String, val assignedSeats: List<AgentStoreSeatDto>)

/** One use of a purchased product: the turns, tokens and spend it takes and the tool it uses. */
@Serializable
data class AgentStoreUsageConsumeRequestDto(
    val canonicalAgentId: String? = null,
    val toolId: String? = null,
    val turns: Int = 0,
    val tokens: Long = 0,
    val spendMinor: Long = 0,
    val requestUnlimitedInference: Boolean = false,
)

/** The allowed use, with the control plane's counts after it. */
@Serializable
data class AgentStoreUsageConsumeResponseDto(
    val allowed: Boolean,
    val usageEntryId: String? = null,
    val accountId: String,
    val workspaceId: String,
    val productId: String,
    val licenceMode: String,
    val unlockedTools: List<String> = emptyList(),
    val usedMonthlyTurns: Int? = null,
    val remainingMonthlyTurns: Int? = null,
    val usedMonthlyTokens: Long? = null,
    val remainingMonthlyTokens: Long? = null,
    val remainingAllowance: AgentStoreUsageAllowanceDto? = null,
    val unlimitedInferenceGranted: Boolean = false,
)
