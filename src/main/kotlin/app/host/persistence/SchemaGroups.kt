package app.host.persistence

/**
 * Every schema group of the host, in the order they are applied. An area adds its tables in a
 * file of its own (a `SchemaGroup` value) and appends it here.
 */
val SCHEMA_GROUPS: List<SchemaGroup> = listOf(
    coreSchema,
    moduleSchema,
    executiveOperatingModeSchema,
    sessionSchema,
    uiPreferencesSchema,
    mentalThinkingPermissionSchema,
    conversationSchema,
    runtimeSchema,
    storageSchema,
    mentalThinkingSchema,
    commercialSchema,
    executionSchema,
    executiveSchema,
    opsSchema,
    // Commercial: proof registry and executive portals
    commercialProofSchema,
    // Executive: the prompt library.
    promptLibrarySchema,
    // Account: Founder HQ company settings.
    accountSchema,
    executivePortalSchema,
    // Executive: company facts and completed executive outputs.
    companyFactSchema,
    executiveOutputSchema,
    // Executive: company coordination.
    companyCoordinationSchema,
    operatingCadenceSchema,
    // Observe: observe cycles and snapshots, shadow runs, company brain notes, module connections (ops health)
    observeSchema,
    knowledgeBrainSchema,
    moduleConnectionSchema,
    // Executive chat: joins, per-run authority decisions, governed provenance.
    executiveChatSchema,
    // Institution: genome, mission cells, reality merges and canonical main, beliefs; prospects; engineering models.
    institutionSchema,
    acquisitionSchema,
    engineeringSchema,
    // Executive: the company operating system's events and the Conductor's work items, locks and operating levels.
    companyOperatingSchema,
    // Hosted schema: company brain records, subscriptions and executive consultation threads.
    hostedCompanySchema,
    // Founder HQ: AXIOM's components, quality signals and release states.
    axiomSchema,
    // Founder HQ: SOREN's runs, findings and handoffs; RHYS, JUNO and ORION's consultation runs.
    executiveNativeSchema,
    // Provider management actions and the record of their move out of the idempotency ledger.
    providerActionSchema,
)
