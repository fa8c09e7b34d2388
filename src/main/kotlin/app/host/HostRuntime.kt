package app.host

import app.host.agent.AgentService
import app.host.backup.BackupService
import app.host.governance.DurableStorageService
import app.host.governance.KillSwitchRegistry
import app.host.persistence.KillSwitchRepository
import app.host.governance.StorageGovernanceService
import app.host.attachment.AttachmentService
import app.host.conversation.ConversationService
import app.host.conversation.ConversationTitleService
import app.host.conversation.QuickChatResponseRuntime
import app.host.conversation.quickChatModelFailure
import app.host.conversation.quickChatModelResolver
import app.host.persistence.AttachmentRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.QuickChatRunRepository
import app.host.provider.DevelopmentModelSeed
import app.host.seed.LocalWorkspaceBootstrap
import app.shared.contracts.http.ModelAssignmentLevel
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.Database
import app.host.persistence.MentalThinkingPermissionRepository
import app.host.mentalthinking.PermissionService
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.TestHistoryRepository
import app.host.persistence.UiPreferencesRepository
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.security.InMemoryCredentialStore
import app.host.security.SecureCredentialStore
import app.host.mentalthinking.CompactionService
import app.host.mentalthinking.ContextAssemblyService
import app.host.mentalthinking.MentalThinkingService
import app.host.mentalthinking.PathSecurityService
import app.host.persistence.ActiveContextPointerRepository
import app.host.persistence.CompactionRecordRepository
import app.host.persistence.CompactionRequestRepository
import app.host.persistence.ContextManifestRepository
import app.host.persistence.MentalThinkingConfigRepository
import app.host.persistence.MentalThinkingConflictRepository
import app.host.persistence.MentalThinkingPublicationRepository
import app.host.persistence.MentalThinkingRecordRepository
import app.host.persistence.MentalThinkingReferenceRepository
import java.io.File
import java.util.UUID

/**
 * The program's services, built once from the environment: `APP_DATA_DIR` names the data folder
 * (default `./data`), `APP_DB` the SQLite file (default `app.db` in the data folder).
 */
object HostRuntime {
    /** One id for this host instance, reported by the health route. */
    val sessionId: String = "sess-" + UUID.randomUUID().toString()

    /**
     * Every member is lazy, so construction follows first use rather than declaration order, and a
     * member may use one declared below it. standaloneDelivery is read only here, on first use;
     * setting it afterwards no longer moves the folder.
     */
    val dataDir: File by lazy {
        (standaloneDelivery?.let { File(it.operationalRoot, "State/Host") } ?: File(System.getenv("APP_DATA_DIR") ?: "data")).absoluteFile.also { it.mkdirs() }
    }

    /**
     * APP_DB is taken as given, not placed under the data folder; a relative value resolves
     * against the working directory.
     */
    val databaseFile: File by lazy {
        System.getenv("APP_DB")?.let(::File) ?: File(dataDir, "app.db")
    }

    /**
     * The host's database, opened once and its schema brought up to date. Opening it is the
     * host's start, so work that a previous process left running is recovered here, before any
     * service reads it.
     */
    val database: Database by lazy {
        // A fresh SessionRepository on `it`, because reading sessionRepository here would re-enter
        // this initializer. Recovery runs once per process, before any other member receives the
        // database. If opening throws, the next read tries again.
        Database.open(databaseFile.path).also { app.host.persistence.SessionRepository(it).recoverOnRestart() }
    }

    /** The workspace of this owned/local host. */
    const val LOCAL_WORKSPACE_ID = LocalWorkspaceBootstrap.WORKSPACE_ID

    /**
     * The one broadcaster every service shares, so events from any of them reach the same realtime
     * sockets.
     */
    val broadcaster: RealtimeBroadcaster by lazy { RealtimeBroadcaster() }
    /** Provider secrets stay in process memory; only references reach the database. */
    val credentialStore: SecureCredentialStore by lazy { InMemoryCredentialStore() }
    val providerRepository: ProviderRepository by lazy { ProviderRepository(database) }
    val modelAssignmentRepository: ModelAssignmentRepository by lazy { ModelAssignmentRepository(database) }
    val agentDefinitionRepository: AgentDefinitionRepository by lazy { AgentDefinitionRepository(database) }
    val agentRunRepository: AgentRunRepository by lazy { AgentRunRepository(database) }
    val testHistoryRepository: TestHistoryRepository by lazy { TestHistoryRepository(database) }

    /**
     * The local development provider answers from the prompt alone, so an owned host can chat
     * with no model server; `APP_DEV_PROVIDERS=false` turns it off.
     */
    private val modelProviderFactoryAllowsDevelopment: Boolean get() = System.getenv("APP_DEV_PROVIDERS") != "false"

    /**
     * The development switch is captured here at construction, while the getter itself is re-read
     * from the environment wherever else it is used.
     */
    val modelProviderFactory: ModelProviderFactory by lazy {
        ModelProviderFactory(credentialStore, developmentProvidersEnabled = modelProviderFactoryAllowsDevelopment)
    }
    /**
     * The owned model's provider is ensured before the registry exists. A blank
     * COLTER_DELIVERY_MODEL seeds nothing.
     */
    val modelRegistry: ModelRegistry by lazy {
        // The operator's own model endpoint (`COLTER_DELIVERY_MODEL`), for delivery workers.
        System.getenv("COLTER_DELIVERY_MODEL")?.takeIf { it.isNotBlank() }?.let { app.host.provider.OwnedModelSeed.ensure(it, providerRepository) }
        // Building the registry also builds personalExecutionGate, and through its bound reference
        // accountAuthCoordinator and commercialGate. hostedMode is read once, here.
        ModelRegistry(
            providerRepository, modelAssignmentRepository, modelProviderFactory, broadcaster, { LOCAL_WORKSPACE_ID },
            admitRun = app.host.account.personalDesktopExecutionAdmission(hostedMode, personalExecutionGate),
        )
    }

    /**
     * A local host's model runs need the signed-in account, a cloud model also the account's
     * Premium or trial, asked of the account control plane on every run.
     */
    val personalExecutionGate: app.host.account.PersonalExecutionGate by lazy {
        // accountAuthCoordinator::status is bound now. The capability lambda reads
        // personalCapabilityCall on every run, so a replacement set after the gate is built still
        // takes effect.
        app.host.account.PersonalExecutionGate(accountAuthCoordinator::status) { personalCapabilityCall.evaluate(it) }
    }

    /**
     * The control plane's capability call the gate makes: the account coordinator's. The
     * coordinator's control plane is fixed at its first use, so a test answers here instead.
     */
    @Volatile var personalCapabilityCall = app.host.account.PersonalCapabilityEvaluator { accountAuthCoordinator.personalCapability(it) }

    /** The development model that agent replies and executive runs ask directly, admitted as the registry's runs are. */
    val developmentModel: app.host.model.ModelAdapter by lazy {
        // Wrapped by the registry so direct calls pass the same admission as registry runs. The
        // provider is described as local and local-only.
        modelRegistry.admitted(
            app.host.model.DevModelAdapter(),
            app.shared.contracts.http.ProviderDto(
                DevelopmentModelSeed.PROVIDER_ID, app.shared.contracts.http.ProviderType.DEVELOPMENT, "Development provider", null,
                app.shared.contracts.http.ExecutionLocation.LOCAL, app.shared.contracts.http.PrivacyClassification.LOCAL_ONLY,
            ),
        )
    }
    val agentService: AgentService by lazy {
        AgentService(
            agentDefinitionRepository, agentRunRepository, modelRegistry, modelAssignmentRepository,
            testHistoryRepository, broadcaster,
        ) { LOCAL_WORKSPACE_ID }
    }

    // Sessions: approvals, claims, conflicts, checkpoints, heartbeats and the git boundary.
    val shellBoundary: app.host.session.ShellExecutionBoundary by lazy { app.host.session.ShellExecutionBoundary(broadcaster) }
    val gitService: app.host.session.GitService by lazy { app.host.session.GitService(shellBoundary, broadcaster) }
    val approvalService: app.host.session.ApprovalService by lazy {
        app.host.session.ApprovalService(app.host.persistence.ApprovalRequestRepository(database), broadcaster)
    }
    val sessionRepository: app.host.persistence.SessionRepository by lazy { app.host.persistence.SessionRepository(database) }
    val sessionService: app.host.session.SessionService by lazy { app.host.session.SessionService(sessionRepository, broadcaster) }
    val worktreeRepository: app.host.persistence.WorktreeRepository by lazy { app.host.persistence.WorktreeRepository(database) }
    val repositoryRegistryRepository: app.host.persistence.RepositoryRegistryRepository by lazy {
        app.host.persistence.RepositoryRegistryRepository(database)
    }
    val scopeClaimRepository: app.host.persistence.ScopeClaimRepository by lazy { app.host.persistence.ScopeClaimRepository(database) }
    val scopeClaimService: app.host.session.ScopeClaimService by lazy { app.host.session.ScopeClaimService(scopeClaimRepository, broadcaster) }
    val conflictResolutionService: app.host.session.ConflictResolutionService by lazy {
        app.host.session.ConflictResolutionService(
            app.host.persistence.ConflictResolutionRepository(database), scopeClaimRepository, broadcaster,
        )
    }
    val commitCheckpointService: app.host.session.CommitCheckpointService by lazy {
        app.host.session.CommitCheckpointService(
            app.host.persistence.CommitCheckpointRepository(database), worktreeRepository, approvalService, gitService, broadcaster,
        )
    }
    val staleSessionDetector: app.host.session.StaleSessionDetector by lazy {
        app.host.session.StaleSessionDetector(app.host.persistence.HeartbeatRepository(database), sessionService, broadcaster)
    }
    val permissionService: PermissionService by lazy { PermissionService(MentalThinkingPermissionRepository(database)) }

    val uiPreferencesRepository: UiPreferencesRepository by lazy {
        // The preferences file is resolved from dataDir on each call, not once.
        UiPreferencesRepository(database) { File(dataDir, "ui-preferences.json") }
    }

    /**
     * Takes the data-folder lock for this process. Called by `main()` before anything is opened,
     * so a second host on the same folder is refused instead of sharing the database.
     */
    fun claimDataDir(): Boolean = DataDirExclusiveLock.acquire(dataDir)

    /** The one user of an owned/local host. */
    const val LOCAL_USER_ID = "user-local"

    /** Development sample data is seeded unless `COLTER_DEV_SEED=false` asks for an unseeded host. */
    private val devSeedEnabled: Boolean get() = System.getenv("COLTER_DEV_SEED") != "false"

    val conversationRepository: ConversationRepository by lazy {
        // The local workspace, its user and, when enabled, the development seed are set up inside
        // this initializer. Every service taking conversations therefore finds them in place. The
        // keychain channel default matches the one accountCredentialStore uses.
        LocalWorkspaceBootstrap.initialize(
            database, LOCAL_USER_ID, dataDir.path, System.getenv("COLTER_KEYCHAIN_CHANNEL") ?: "production", devSeedEnabled,
        )
        ConversationRepository(database)
    }
    val quickChatRunRepository: QuickChatRunRepository by lazy { QuickChatRunRepository(database) }
    val conversationService: ConversationService by lazy {
        // The bound reference builds modelRegistry together with the conversation service.
        ConversationService(conversationRepository, broadcaster, modelRegistry::quickChatModelFailure) { LOCAL_USER_ID }
    }
    val titleService: ConversationTitleService by lazy {
        // Titles an earlier process left in progress are recovered on first use of the service,
        // not at start.
        ConversationTitleService(conversationRepository, broadcaster).also { it.recoverInterruptedTitles() }
    }

    /** Quick-chat replies from the registry's models; a chat without its own model uses the application default. */
    val quickChatRuntime: QuickChatResponseRuntime by lazy {
        // The development provider and its assignment exist before the runtime first reads the
        // application default. With development providers off, nothing is seeded and the default
        // may be unset.
        if (modelProviderFactoryAllowsDevelopment) DevelopmentModelSeed.ensure(providerRepository, modelAssignmentRepository)
        // executiveChatService is reached only through lambdas. Its own whileActivationInactive
        // reads this runtime, so building it eagerly here would re-enter this initializer.
        // Interrupted runs are recovered as soon as the runtime exists.
        QuickChatResponseRuntime(
            conversationRepository, quickChatRunRepository, broadcaster, modelRegistry.quickChatModelResolver(),
            budget = { null }, userId = { LOCAL_USER_ID },
            defaultModelIdProvider = { modelAssignmentRepository.modelFor(ModelAssignmentLevel.APPLICATION_DEFAULT) },
            titleService = titleService::afterSuccessfulResponse,
            runStreamTransform = attachmentGroundingService.groundedQuickChatModel(quickChatRunRepository) { providerRepository.provider(it)?.endpoint },
            safeguard = { id, run, model -> executiveChatService.prepareExecution(id, run, model) },
            recoverInterrupted = { runs -> executiveChatService.recoverInterrupted(runs) },
        ).also { it.recoverInterruptedRuns() }
    }
    /** Uploaded files, stored once per SHA-256 under the data folder. */
    private val attachmentsDir: String get() = File(dataDir, "attachments").path
    /**
     * One repository instance shared by the attachment service and the grounding service.
     */
    private val attachmentRepository: AttachmentRepository by lazy { AttachmentRepository(database) }
    val attachmentService: AttachmentService by lazy {
        AttachmentService(attachmentRepository, conversationRepository, broadcaster, attachmentsDir)
    }

    /** Local models answer quick chats grounded on the chat's CSV and Markdown files. */
    val attachmentGroundingService: app.host.attachment.LocalTextAttachmentGroundingService by lazy {
        app.host.attachment.LocalTextAttachmentGroundingService(attachmentService, attachmentRepository)
    }

    // Agent responses and instruction execution.
    val instructionRepository: app.host.persistence.InstructionRepository by lazy { app.host.persistence.InstructionRepository(database) }

    /** The local owner: this host's one account, its personal tenant and the local workspace. */
    val localOwnerAuthority: app.host.security.PersonalWorkspaceReadAuthority by lazy {
        // Built once per process. The execution gate below always hands back this same instance,
        // and generationActive accepts only its session generation.
        app.host.security.PersonalWorkspaceReadAuthority(
            "local-owner", "personal", LOCAL_WORKSPACE_ID, kotlinx.datetime.Instant.DISTANT_FUTURE, 1,
        )
    }

    /** Agents answer with the development model on this host; runs left unfinished by a crash are recovered at start. */
    val agentResponseRuntime: app.host.agent.AgentResponseRuntime by lazy {
        // Agent runs a crash left unfinished are recovered on first build.
        // instructionExecutionService reads this before its own recovery so the runs come back
        // first.
        app.host.agent.AgentResponseRuntime(
            conversationRepository, agentRunRepository, broadcaster, developmentModel,
        ).also { it.recoverInterruptedRuns() }
    }
    val instructionExecutionRepository: app.host.persistence.InstructionExecutionRepository by lazy {
        app.host.persistence.InstructionExecutionRepository(
            database, instructionRepository, agentRunRepository, sessionRepository, agentDefinitionRepository, worktreeRepository,
        )
    }
    val toolRuntime: app.host.session.ToolRuntime by lazy {
        app.host.session.ToolRuntime(app.host.persistence.ToolExecutionRepository(database), broadcaster)
    }
    val skillService: app.host.skill.SkillService by lazy {
        app.host.skill.SkillService(
            database, skillRepository, app.host.persistence.SkillAssignmentRepository(database),
            app.host.persistence.EvaluationRepository(database), app.host.persistence.ImprovementRepository(database),
            app.host.persistence.SkillUsageEvidenceRepository(database), modelRegistry, broadcaster, approvalService,
        ) { LOCAL_WORKSPACE_ID }
    }

    /** Executions left open by an earlier host become STALE at start; nothing is run again. */
    val instructionExecutionService: app.host.orchestration.InstructionExecutionService by lazy {
        val runtime = agentResponseRuntime // built (and its runs recovered) before the executions that own them
        // Open executions are marked before the service exists, so it never sees one as still
        // running.
        instructionExecutionRepository.recover()
        // The tool security registry holds every built-in envelope from the start. workspaceActive
        // ignores its second argument and admits the local workspace only.
        app.host.orchestration.InstructionExecutionService(
            instructionExecutionRepository, instructionRepository, conversationRepository, agentDefinitionRepository,
            agentRunRepository, worktreeRepository, repositoryRegistryRepository, runtime, modelRegistry, skillService,
            toolRuntime,
            app.host.security.ToolSecurityRegistry().also { it.registerAll(app.host.security.BuiltinToolSecurityEnvelopes.all()) },
            gitService, broadcaster,
            executionGate = { localOwnerAuthority },
            generationActive = { it == localOwnerAuthority.sessionGeneration },
            workspaceActive = { workspaceId, _ -> workspaceId == LOCAL_WORKSPACE_ID },
            activeUserIdProvider = { LOCAL_USER_ID },
        )
    }

    /** Questions agents ask the user about an instruction, and delegations between them (metadata only). */
    val orchestrationRepository: app.host.persistence.OrchestrationRepository by lazy { app.host.persistence.OrchestrationRepository(database) }
    /**
     * Constructing this builds multiAgentGuard, and with it the policy engine and the kill-switch
     * registry.
     */
    val orchestrationService: app.host.orchestration.OrchestrationService by lazy {
        app.host.orchestration.OrchestrationService(
            instructionRepository, orchestrationRepository, agentRunRepository, agentDefinitionRepository, conversationRepository,
            broadcaster, agentResponseRuntime, { LOCAL_USER_ID }, multiAgentGuard,
        )
    }

    /**
     * A user's instruction to one agent of a chat: the agent's model (the chat's, else the agent's,
     * else the application default) runs through the registry, as every model run does.
     */
    val clarificationCoordinator: app.host.orchestration.RealQuestionClarificationCoordinator by lazy {
        app.host.orchestration.RealQuestionClarificationCoordinator(
            conversationRepository, instructionRepository, orchestrationRepository,
        ) { agentId, conversationId, prompt ->
            val modelId = modelAssignmentRepository.resolveForAgent(agentId, conversationId, LOCAL_WORKSPACE_ID)
            // Throws IllegalStateException naming the agent when no model resolves for it in this
            // chat and workspace.
            modelRegistry.stream(checkNotNull(modelId) { "No model is assigned to $agentId" }, prompt)
        }
    }

    /** The kill switches; freezes are kept in the database, so they hold across restarts. */
    val killSwitchRegistry: KillSwitchRegistry by lazy { KillSwitchRegistry(KillSwitchRepository(database)) }

    /** `COLTER_HOSTED_MODE=true` marks a hosted deployment, where SQLite-only backups would be incomplete. */
    val hostedMode: Boolean get() = System.getenv("COLTER_HOSTED_MODE") == "true"

    val storageGovernanceService: StorageGovernanceService by lazy {
        StorageGovernanceService(
            database, attachmentRepository, providerRepository, dataDir.path, attachmentsDir, databaseFile.path,
        )
    }
    val backupService: BackupService by lazy {
        BackupService(database, storageGovernanceService, dataDir.path, databaseFile.path, attachmentsDir)
    }

    /**
     * The data folder as durable storage, checked at first use: hosted, it must be a network
     * mount; a failed check leaves it unready (marker routes answer 503), never replaced.
     */
    val durableStorageService: DurableStorageService by lazy {
        // A failing initialize is swallowed, so this lazy still yields the service, left unready,
        // instead of throwing on every access. The revision is the jar manifest's
        // Implementation-Version, or "development" when there is none.
        DurableStorageService(
            root = dataDir.toPath(),
            required = hostedMode,
            runtimeSessionId = sessionId,
            buildRevisionProvider = { HostRuntime::class.java.`package`?.implementationVersion ?: "development" },
        ).apply { runCatching { initialize() } }
    }

    /**
     * The owner's sign-in on this owned/local host: `APP_BOOTSTRAP_TOKEN`, or else a random token
     * kept in `bootstrap-token` in the data folder (readable by its owner only). Requests send it
     * as `Authorization: Bearer <token>`.
     */
    val bootstrapToken: String by lazy {
        // A blank APP_BOOTSTRAP_TOKEN counts as unset. A set one is used as-is and never written
        // to disk.
        System.getenv("APP_BOOTSTRAP_TOKEN")?.takeIf { it.isNotBlank() } ?: run {
            val file = File(dataDir, "bootstrap-token")
            // Trimming drops a trailing newline added by hand. A missing or empty file gets a new
            // token written over it.
            file.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() } ?: run {
                // 32 random bytes become 64 lowercase hex characters, two per byte: 0x0a gives
                // "0a" and -1 gives "ff".
                val token = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                file.writeText(token)
                // Order matters. The first two calls take reading and writing from everyone, owner
                // included, and the last two give them back to the owner alone; reversed, nobody
                // could read the file.
                file.setReadable(false, false)
                file.setWritable(false, false)
                file.setReadable(true, true)
                file.setWritable(true, true)
                token
            }
        }
    }

    /** Shared memory of the agents; its vault folder is chosen with `configure`. */
    private val mentalThinkingRecordRepository: MentalThinkingRecordRepository by lazy { MentalThinkingRecordRepository(database) }
    val mentalThinkingService: MentalThinkingService by lazy {
        MentalThinkingService(
            database, MentalThinkingConfigRepository(database), mentalThinkingRecordRepository,
            MentalThinkingReferenceRepository(database), MentalThinkingConflictRepository(database),
            MentalThinkingPublicationRepository(database), PathSecurityService(), broadcaster,
        )
    }
    private val activeContextPointerRepository: ActiveContextPointerRepository by lazy { ActiveContextPointerRepository(database) }
    val compactionService: CompactionService by lazy {
        CompactionService(CompactionRequestRepository(database), CompactionRecordRepository(database), activeContextPointerRepository, broadcaster)
    }
    /** An owned host has one tenant, so context assembly runs without a tenant-ownership check. */
    val contextAssemblyService: ContextAssemblyService by lazy {
        ContextAssemblyService(ContextManifestRepository(database), mentalThinkingRecordRepository, activeContextPointerRepository, broadcaster)
    }

    // Reliability: what the diagnostics export counts.
    val skillRepository: app.host.persistence.SkillRepository by lazy { app.host.persistence.SkillRepository(database) }
    val remoteRuntime: app.host.remote.RemoteRuntime by lazy { app.host.remote.RemoteRuntime(database) }
    val executiveRepository: app.host.persistence.ExecutiveRepository by lazy { app.host.persistence.ExecutiveRepository(database) }
    /** The executives' vault lives in the data folder, next to the database. */
    val obsidianGateway: app.host.executive.LocalObsidianGateway by lazy { app.host.executive.LocalObsidianGateway(File(dataDir, "vault")) }
    val executiveService: app.host.executive.ExecutiveService by lazy { app.host.executive.ExecutiveService(obsidianGateway, executiveRepository) }
    val evidenceLinkingService: app.host.executive.EvidenceLinkingService by lazy { app.host.executive.EvidenceLinkingService(executiveRepository) }
    /** Brings the canonical executive team and its vault contracts into this host. */
    val canonicalExecutiveBootstrapper: app.host.executive.CanonicalExecutiveRuntimeBootstrapper by lazy {
        app.host.executive.CanonicalExecutiveRuntimeBootstrapper(obsidianGateway, executiveService, executiveRepository)
    }

    // Operations: the planes the operations-home routes serve (routes join once the security area lands).
    val notificationService: app.host.ops.NotificationService by lazy { app.host.ops.NotificationService(app.host.ops.OpsNotificationRepository(database)) }
    val supportService: app.host.ops.SupportService by lazy { app.host.ops.SupportService(app.host.ops.OpsSupportRepository(database)) }
    val incidentService: app.host.ops.IncidentService by lazy {
        // The incident service shares the kill-switch registry and the notification service with
        // the rest of the host.
        app.host.ops.IncidentService(app.host.ops.OpsIncidentRepository(database), killSwitchRegistry, notificationService)
    }

    /** The hash-chained security audit log; start-up verifies the chain (and its guards) or stops. */
    val securityAuditService: app.host.security.SecurityAuditService by lazy {
        // The chain is checked on first use of the audit service, so any service that takes it
        // triggers the check. If the check throws, the lazy stays unset and the next access runs
        // it again.
        app.host.security.SecurityAuditService(database).also { it.reconcileAtStartup() }
    }
    val tenantMembershipRepository: app.host.persistence.TenantMembershipRepository by lazy {
        app.host.persistence.TenantMembershipRepository(database)
    }

    // Account: the desktop's sign-in. The authority and the account control plane are outside
    // servers named by settings (COLTER_ACCOUNT_AUTHORITY, COLTER_ACCOUNT_CLIENT_ID,
    // COLTER_ACCOUNT_CONTROL_PLANE_URL, COLTER_ACCOUNT_SCOPE); the session lives in the keychain.
    val accountCredentialStore: SecureCredentialStore by lazy {
        // Where no keychain answers (a development machine), the session lives in process memory only.
        app.host.security.DefaultKeychainStore(channel = System.getenv("COLTER_KEYCHAIN_CHANNEL") ?: "production").takeIf { it.isAvailable } ?: InMemoryCredentialStore()
    }
    /** What the account authority last confirmed, for local work while it cannot be reached. */
    val offlineAuthorityLeaseStore: app.host.account.OfflineCustomerAuthorityLeaseStore by lazy {
        // The lease file sits in the data folder. Hosted mode is read per call, not fixed here.
        app.host.account.OfflineCustomerAuthorityLeaseStore(
            accountCredentialStore, File(dataDir, "offline-authority-lease.json").toPath(), { hostedMode }, System::currentTimeMillis,
        )
    }
    /** The guest host's personal workspace, bound once to the first account that signs in on it. */
    val adoptionService: app.host.account.AdoptionService by lazy {
        // Adoption times are the system clock's instant in ISO-8601 text.
        app.host.account.AdoptionService(database, backupService, { kotlinx.datetime.Clock.System.now().toString() })
    }
    val accountAuthCoordinator: app.host.account.AccountAuthCoordinator by lazy {
        // Unset authority, client id and control-plane URL become empty strings; an unset scope
        // stays null. Building the coordinator builds commercialGate. The account-change callback
        // reads the coordinator only when it fires, after construction, so it does not re-enter
        // this initializer.
        app.host.account.AccountAuthCoordinator(
            config = app.host.account.EntraHostConfig(
                authority = System.getenv("COLTER_ACCOUNT_AUTHORITY") ?: "",
                clientId = System.getenv("COLTER_ACCOUNT_CLIENT_ID") ?: "",
                controlPlaneBaseUrl = System.getenv("COLTER_ACCOUNT_CONTROL_PLANE_URL") ?: "",
                controlPlaneScope = System.getenv("COLTER_ACCOUNT_SCOPE"),
            ),
            credentialStore = accountCredentialStore,
            httpExecutor = app.host.module.auth.JdkHttpExecutor(),
            // A sign-out or another account ends what the authority confirmed for this one; a sign-in
            // adopts this host's personal workspace for the account (a backup first), a sign-out keeps it
            // and ends the account's realtime sockets.
            onAccountChanged = {
                offlineAuthorityLeaseStore.revoke()
                when (val status = accountAuthCoordinator.currentStatus()) {
                    is app.host.account.AccountAuthStatus.SignedIn ->
                        adoptionService.adopt(moduleService.ensureDefaultTenant().id, status.accountId, status.personalTenantId)
                    else -> {
                        // The realtime sockets are the account's: each closes saying it is not signed in.
                        broadcaster.disconnectAll()
                        adoptionService.unadoptOnSignOut()
                    }
                }
            },
            hostedAssessmentPortalSessionAnchors = app.host.account.HostedAssessmentPortalSessionAnchorRepository(database),
            // A local host is reached over loopback HTTP; a hosted one only behind TLS.
            secureCookies = hostedMode,
            // COLTER_ACCOUNT_DEV_REALM=true lets the authority be a plain-HTTP loopback stand-in.
            devRealmEnabled = System.getenv("COLTER_ACCOUNT_DEV_REALM") == "true",
            openBrowser = { url ->
                // A desktop opens the page; a host without a browser leaves it to the caller, who
                // gets the same URL from the start route.
                app.host.account.ColterAuthBrowserLauncher.open(url)
            },
            // --- account ---
            // The licence is fetched after each sign-in and checked with the bundled keys only.
            commercialGate = commercialGate,
            // --- executive consultation ---
            // The consultation threads are kept in the host database.
            databaseOpener = { database },
        )
    }
    // Commercial: the proof registry and the commercial backup drill (backups in `commercial-backups`).
    val commercialProofService: app.host.commercial.CommercialProofService by lazy {
        app.host.commercial.CommercialProofService(app.host.persistence.CommercialProofRepository(database))
    }
    val commercialBackupService: app.host.commercial.CommercialBackupService by lazy { app.host.commercial.CommercialBackupService(database) }
    /**
     * Computed from dataDir on each read and not created here.
     */
    val commercialBackupDir: File get() = File(dataDir, "commercial-backups")
    // Commercial: the operating company's own customers, subscriptions, decisions and ledgers, for its HQ staff.
    /** The commercial records (subscriptions, entitlements, instances, ...) and ledgers every commercial service shares. */
    private val commercialRepository: app.host.persistence.CommercialRepository by lazy { app.host.persistence.CommercialRepository(database) }
    private val commercialLedgerRepository: app.host.persistence.CommercialLedgerRepository by lazy { app.host.persistence.CommercialLedgerRepository(database) }
    val commercialCustomerService: app.host.commercial.CommercialCustomerService by lazy {
        app.host.commercial.CommercialCustomerService(commercialRepository)
    }
    /** Certificates are signed with the issuer key kept in `secrets/` in the data folder (made on first use). */
    val executiveInstanceCommerceService: app.host.commercial.ExecutiveInstanceCommerceService by lazy {
        // The key provider is made with the service; the issuer key is read through the bound
        // reference only when something is signed.
        app.host.commercial.ExecutiveInstanceCommerceService(
            commercialRepository,
            app.host.commercial.CertificateAuthority(app.host.commercial.FileCertificateKeyProvider(File(dataDir, "secrets"))::issuerKey),
        )
    }
    val commercialDecisionService: app.host.commercial.CommercialDecisionService by lazy {
        app.host.commercial.CommercialDecisionService(app.host.persistence.CommercialDecisionRepository(database), commercialRepository)
    }
    val roiLedgerService: app.host.commercial.RoiLedgerService by lazy {
        app.host.commercial.RoiLedgerService(commercialLedgerRepository, commercialRepository)
    }
    val pricingExperimentService: app.host.commercial.PricingExperimentService by lazy {
        app.host.commercial.PricingExperimentService(commercialLedgerRepository, commercialRepository)
    }
    val infrastructureService: app.host.commercial.InfrastructureService by lazy {
        app.host.commercial.InfrastructureService(app.host.persistence.InfrastructureRepository(database), commercialRepository)
    }
    val benchmarkService: app.host.commercial.BenchmarkService by lazy {
        app.host.commercial.BenchmarkService(app.host.persistence.BenchmarkRepository(database), commercialRepository)
    }
    val humanDependencyService: app.host.commercial.HumanDependencyService by lazy {
        app.host.commercial.HumanDependencyService(commercialLedgerRepository, commercialRepository)
    }
    /** Governed executive evolution; its steps are kept in memory for the host's run, as the service holds them. */
    val executiveEvolutionService: app.host.executive.ExecutiveEvolutionService by lazy { app.host.executive.ExecutiveEvolutionService() }
    // Executive: the work-item executor and its gates, on the executive repository above.
    val executiveOperatingModeRepository: app.host.persistence.ExecutiveOperatingModeRepository by lazy {
        app.host.persistence.ExecutiveOperatingModeRepository(database)
    }
    /**
     * Runs stored work items. An executive's operating mode is the tenant's stored policy, or the
     * ADVISE default when none was set; consequential work waits for an approval binding. The
     * development model runs items that name no model (or the development model) while development
     * providers are on.
     */
    val workItemExecutorService: app.host.executive.WorkItemExecutorService by lazy {
        // This binding store is a separate instance over the same database as
        // approvalBindingStore. The model factory gives null when development providers are off or
        // the item names a model other than the development one. A local host passes no
        // entitlement gate.
        app.host.executive.WorkItemExecutorService(
            app.host.executive.ExecutionStateService(executiveRepository),
            executiveRepository,
            app.host.security.SqliteApprovalBindingStore { database.withConnection { it } },
            modelAdapterFactory = { modelId ->
                developmentModel.takeIf { modelProviderFactoryAllowsDevelopment && (modelId == null || modelId == it.modelId) }
            },
            entitlementGate = if (hostedMode) hostedRuntimeEntitlementGate(founderHqAuthConfig) else null,
            modeAuthority = ::executiveModeDecision,
        )
    }
    /** An executive's operating mode for [tenantId]: the stored policy, or the ADVISE default when none was set. */
    private fun executiveModeDecision(item: app.shared.domain.WorkItem, tenantId: String): app.shared.domain.ExecutiveModeDecision {
        // The ADVISE default is made fresh on each call and never stored, so its timestamp is the
        // time of that call.
        val policy = executiveOperatingModeRepository.load(tenantId, item.executiveId)
            ?: app.shared.domain.ExecutiveOperatingModePolicy(
                tenantId, item.executiveId, app.shared.domain.ExecutiveOperatingMode.ADVISE, "system-default",
                kotlinx.datetime.Clock.System.now(), "ADVISE default (no policy)",
            )
        // The decision id "mode-<item id>" is the same for every evaluation of one work item.
        return app.shared.domain.ExecutiveModeAuthority.evaluate(
            policy, item.executiveId, app.shared.domain.actionClass(item.kind), null, "mode-${item.id.value}",
        )
    }
    /** The prompt library and the canonical prompt ledger, on the executives' vault. */
    val promptRepository: app.host.persistence.PromptRepository by lazy { app.host.persistence.PromptRepository(database) }
    val promptAuthorityGate: app.host.executive.PromptAuthorityGate by lazy { app.host.executive.PromptAuthorityGate(promptRepository, obsidianGateway) }
    val promptLibraryGovernanceService: app.host.executive.PromptLibraryGovernanceService by lazy {
        app.host.executive.PromptLibraryGovernanceService(promptRepository, obsidianGateway)
    }
    // Security actions: the policy engine over durable approvals, reading the kill switches live,
    // and the guard that re-authorizes every execution.
    /** The policy version every approval is bound to; an approval granted under another one is stale. */
    const val SECURITY_POLICY_VERSION = "sec-1.0"

    val approvalBindingStore: app.host.security.SqliteApprovalBindingStore by lazy {
        app.host.security.SqliteApprovalBindingStore { database.withConnection { it } }
    }
    val securityPolicyEngine: app.host.security.DeterministicPolicyEngine by lazy {
        app.host.security.DeterministicPolicyEngine(
            approvalBindingStore, SECURITY_POLICY_VERSION,
            freezeChecker = object : app.host.security.FreezeChecker {
                // The registry is asked on every check, so a switch engaged after the engine was
                // built applies at once.
                override fun isEngaged(switch: app.shared.domain.KillSwitch, scopeId: String?) = killSwitchRegistry.isEngaged(switch, scopeId)
            },
        )
    }
    val multiAgentGuard: app.host.security.MultiAgentGuard by lazy { app.host.security.MultiAgentGuard(securityPolicyEngine) }
    /** The five executive portals and the company operating system over them. */
    val calderPortalService: app.host.commercial.CalderPortalService by lazy {
        app.host.commercial.CalderPortalService(
            database, commercialRepository, companyFactRepository, companyRealityFinanceService, financeImportService, calderBaselineAnalysisService,
        )
    }
    /** CALDER's finance imports, baseline and company-fact curation, shared with its portal so all write the same facts. */
    val companyRealityFinanceService: app.host.commercial.CompanyRealityFinanceService by lazy {
        app.host.commercial.CompanyRealityFinanceService(companyFactRepository, commercialRepository)
    }
    val financeImportService: app.host.commercial.FinanceImportService by lazy {
        app.host.commercial.FinanceImportService(database, commercialRepository, companyRealityFinanceService)
    }
    val calderBaselineAnalysisService: app.host.commercial.CalderBaselineAnalysisService by lazy {
        app.host.commercial.CalderBaselineAnalysisService(financeImportService, companyRealityFinanceService)
    }
    val ezraAriaGrowthPortalService: app.host.commercial.EzraAriaGrowthPortalService by lazy {
        app.host.commercial.EzraAriaGrowthPortalService(database, calderPortalService)
    }
    val rhysRevenuePortalService: app.host.commercial.RhysRevenuePortalService by lazy {
        app.host.commercial.RhysRevenuePortalService(database, calderPortalService, ezraAriaGrowthPortalService)
    }
    val junoCommunityPortalService: app.host.commercial.JunoCommunityPortalService by lazy {
        app.host.commercial.JunoCommunityPortalService(database, rhysService = rhysRevenuePortalService)
    }
    val executiveOperatingSystemService: app.host.commercial.ExecutiveOperatingSystemService by lazy {
        app.host.commercial.ExecutiveOperatingSystemService(
            database, calderPortalService, ezraAriaGrowthPortalService, rhysRevenuePortalService, junoCommunityPortalService,
        )
    }
    // Delivery: standalone delivery (an operational root and a repository, chosen by settings or by
    // configureStandaloneDelivery) and its orchestrator, which main() runs as a daemon.
    /** Where a standalone delivery keeps its runs and which repository it works in. */
    data class StandaloneDelivery(val operationalRoot: String, val repositoryPath: String)

    /**
     * Written before the data folder is first read, and read from other threads. The private
     * setter leaves configureStandaloneDelivery as the only writer.
     */
    @Volatile
    var standaloneDelivery: StandaloneDelivery? = null
        private set

    /**
     * Makes this host the delivery host of [operationalRoot] and [repositoryPath]: its database
     * moves to `State/Host` under the run root. It must come before anything opens the data folder.
     */
    fun configureStandaloneDelivery(operationalRoot: String, repositoryPath: String) {
        // Both paths are stored absolute; the configuration check in deliveryOrchestrator compares
        // against exactly these strings.
        standaloneDelivery = StandaloneDelivery(File(operationalRoot).absolutePath, File(repositoryPath).absolutePath)
    }

    /**
     * The delivery runner, when delivery is configured: `COLTER_DELIVERY_CONFIGURATION` (a ratified
     * configuration file, stored under the run root's frozen-configuration rules) or the one stored
     * before, and the board at `COLTER_DELIVERY_TRELLO_URL` with `COLTER_DELIVERY_TRELLO_KEY` and
     * `COLTER_DELIVERY_TRELLO_TOKEN`.
     */
    val deliveryOrchestrator: app.host.delivery.DeliveryOrchestrator? by lazy {
        // Null without standalone delivery, and then startDeliveryDaemon returns without starting
        // anything.
        val delivery = standaloneDelivery ?: return@lazy null
        val owned = app.host.delivery.DeliveryOrchestrator.ownedRoot(delivery.operationalRoot, delivery.repositoryPath)
        val boundary = app.host.delivery.ColterPathBoundary(owned)
        val store = app.host.delivery.DeliveryStore(java.nio.file.Path.of(delivery.operationalRoot), boundary)
        // A configuration file from the environment must name this host's run root and repository.
        // Both sides are made absolute, so its relative paths resolve against the working
        // directory. The file is stored and then used; without one, the stored configuration is
        // loaded.
        val configuration = System.getenv("COLTER_DELIVERY_CONFIGURATION")?.let { path ->
            val ratified = app.host.delivery.deliveryJson.decodeFromString(app.host.delivery.DeliveryConfiguration.serializer(), File(path).readText())
            require(File(ratified.operationalRoot).absolutePath == delivery.operationalRoot && File(ratified.repositoryPath).absolutePath == delivery.repositoryPath) {
                "The delivery configuration names another run root or repository"
            }
            store.saveConfiguration(ratified)
        } ?: store.loadConfiguration()
        // Delivery: a bound native runtime delegation must still hold (same operator, mandate,
        // authorisation text, connections and supported capabilities) before delivery starts.
        if (store.artifactExists(app.host.delivery.DeliveryRuntimeAuthority.BINDING_REF)) {
            // epoch() is called only for its check. A throw stops this initializer, and
            // startDeliveryDaemon reports it as a refusal.
            app.host.delivery.DeliveryRuntimeAuthority(configuration, store).epoch()
        }
        // A missing key or token throws IllegalArgumentException here, also reported as a refusal.
        // The board URL defaults to the public API.
        val gateway = app.host.delivery.TrelloHttpGateway(
            System.getenv("COLTER_DELIVERY_TRELLO_URL") ?: "https://api.trello.com",
            requireNotNull(System.getenv("COLTER_DELIVERY_TRELLO_KEY")) { "COLTER_DELIVERY_TRELLO_KEY is required for delivery" },
            requireNotNull(System.getenv("COLTER_DELIVERY_TRELLO_TOKEN")) { "COLTER_DELIVERY_TRELLO_TOKEN is required for delivery" },
            configuration.boardId,
        )
        val verification = app.host.delivery.DeliveryVerificationService(boundary)
        // Board publications a mandate does not allow outright wait for a human's approval in the
        // host approvals (`/api/approvals`), where a human other than the delivery worker answers.
        // The operator renewing a refused decision is the approvals route's local operator.
        val decisions = app.host.delivery.HumanDecisionQueue(store, approvalService, configuration.authority) { app.host.session.LOCAL_USER }
        // A configuration that authorises workspaces is worked in the checkout itself; otherwise
        // the git repository is used, sharing the same decision queue.
        app.host.delivery.DeliveryOrchestrator(
            configuration, store, app.host.delivery.GovernedDeliveryTrello(configuration, gateway, verification, decisions),
            // Delivery: a configuration that authorises workspaces in the checkout itself is worked in place.
            if (configuration.authorizedWorkspaces != null) app.host.delivery.GovernedDeliveryRepository(configuration, store)
            else app.host.delivery.GitDeliveryRepository(configuration, boundary, decisions), boundary, decisions,
            // Delivery: the workers act through the worker runtime and its sandbox boundary: its model
            // proposals, the changes in the run's checkout and the confined tests of the isolated runtime.
            app.host.delivery.DeliveryWorkerRuntime(configuration, store, boundary).also {
                // Its model calls go through the registry; an owned host registers its development model as quick chat does.
                if (modelProviderFactoryAllowsDevelopment) DevelopmentModelSeed.ensure(providerRepository, modelAssignmentRepository)
            },
            // Delivery: imported prior-evidence receipts are observed when the board is reconciled.
            priorEvidence = app.host.delivery.DeliveryPriorEvidenceIntake(configuration, store, credentialStore = { credentialStore }),
            serializedWriters = app.host.delivery.DeliverySerializedWriters(store, scopeClaimRepository, worktreeRepository, shellBoundary),
            // The code host the run's pull request and CI go through (`COLTER_DELIVERY_GITHUB_URL`, `COLTER_DELIVERY_GITHUB_TOKEN`).
            github = System.getenv("COLTER_DELIVERY_GITHUB_TOKEN")?.let { token ->
                app.host.delivery.GovernedDeliveryGitHub(configuration, app.host.delivery.GitHubHttpGateway(
                    System.getenv("COLTER_DELIVERY_GITHUB_URL") ?: "https://api.github.com", token, configuration.repositoryName), decisions)
            },
        )
    }

    /**
     * Recovers the runs a stopped program left active, then runs the delivery daemon on a
     * background thread: a pass until no progress, then a pause of
     * `COLTER_DELIVERY_INTERVAL_SECONDS` (60 by default). A failed pass is reported and retried.
     */
    fun startDeliveryDaemon() {
        // Any exception while building the orchestrator becomes a printed refusal, and the host
        // keeps serving. A lazy build that threw is attempted again on the next read.
        val orchestrator = try {
            deliveryOrchestrator ?: return
        } catch (refused: Exception) {
            System.err.println("Delivery is not started: ${refused.message}")
            return
        }
        // Recovery runs once, before the first pass, and prints only when something was recovered.
        orchestrator.recoverInterrupted().takeIf { it.isNotEmpty() }?.let { System.err.println("Delivery recovers interrupted runs: ${it.joinToString()}") }
        // A missing or non-numeric value gives 60 seconds, and zero or negative values are raised
        // to 1 ("0" pauses 1 second).
        val interval = (System.getenv("COLTER_DELIVERY_INTERVAL_SECONDS")?.toLongOrNull() ?: 60L).coerceAtLeast(1L)
        // A daemon thread, so it never keeps the process alive on its own.
        kotlin.concurrent.thread(isDaemon = true, name = "delivery-daemon") {
            while (true) {
                // Only Exceptions are caught; an Error ends the thread and with it the loop.
                try {
                    // Each pass blocks this thread until it returns, so passes never overlap.
                    kotlinx.coroutines.runBlocking { orchestrator.daemon() }
                } catch (failure: Exception) {
                    System.err.println("Delivery pass stopped: ${failure.message}")
                }
                // The pause follows every pass, failed or not: 60 seconds sleeps 60 000 ms.
                Thread.sleep(interval * 1000)
            }
        }
    }
    // Executive: company facts, the recommendation runtime and output retrieval.
    val companyFactRepository: app.host.persistence.CompanyFactRepository by lazy { app.host.persistence.CompanyFactRepository(database) }
    val executiveRecommendationRuntime: app.host.executive.ExecutiveRecommendationRuntime by lazy {
        app.host.executive.ExecutiveRecommendationRuntime(executiveRepository)
    }
    val executiveOutputRetrievalService: app.host.executive.ExecutiveOutputRetrievalService by lazy {
        app.host.executive.ExecutiveOutputRetrievalService(executiveRepository)
    }
    val executiveRecommendationService: app.host.executive.ExecutiveRecommendationService by lazy {
        app.host.executive.ExecutiveRecommendationService(companyFactRepository, executiveRepository, executiveRecommendationRuntime)
    }
    // Observe: the Nettstay connector (NETTSTAY_* settings), the live Observe service and Shadow for one tenant.
    val nettstayTenantId: String get() = System.getenv("NETTSTAY_TENANT_ID") ?: "local"
    val nettstayConnector: app.host.observe.NettstayObserveConnector by lazy {
        val env = System.getenv()
        // A credential is made only for a non-blank username; a missing password becomes an empty
        // string.
        val credential = env["NETTSTAY_USERNAME"]?.takeIf { it.isNotBlank() }?.let { user ->
            app.host.observe.NettstayCredential(user, env["NETTSTAY_PASSWORD"].orEmpty())
        }
        app.host.observe.NettstayObserveConnector(
            io.ktor.client.HttpClient(io.ktor.client.engine.cio.CIO),
            app.host.observe.NettstayConnectorConfig(
                credential = credential,
                expectedOrganisationId = env["NETTSTAY_ORGANISATION_ID"],
                baseUrl = env["NETTSTAY_BASE_URL"] ?: "https://api.stayhost.example",
            ),
        )
    }
    val knowledgeGovernanceService: app.host.executive.KnowledgeGovernanceService by lazy {
        // The shared governance service carries the knowledge brain repository.
        // companyCoordinationService builds its own instance without it.
        app.host.executive.KnowledgeGovernanceService(obsidianGateway, executiveRepository, app.host.persistence.KnowledgeBrainRepository(database))
    }
    val liveObserveService: app.host.observe.LiveObserveService by lazy {
        app.host.observe.LiveObserveService(
            source = nettstayConnector,
            observeRepository = app.host.persistence.LiveObserveRepository(database),
            modeRepository = executiveOperatingModeRepository,
            executiveRepository = executiveRepository,
            knowledgeGovernanceService = knowledgeGovernanceService,
            tenantId = nettstayTenantId,
        )
    }
    val nettstayShadowService: app.host.shadow.NettstayShadowService by lazy {
        app.host.shadow.NettstayShadowService(
            observeService = liveObserveService,
            repository = app.host.persistence.NettstayShadowRepository(database),
            executiveOperatingModeRepository = executiveOperatingModeRepository,
            knowledgeGovernanceService = knowledgeGovernanceService,
            generationProvider = { output, snapshot -> app.host.shadow.observeLensDraft(output, snapshot) },
            auditService = securityAuditService,
            killSwitchRegistry = killSwitchRegistry,
            defaultTenantId = nettstayTenantId,
        )
    }

    // Ops routes: the operations home's health model and read models, and the owner's local step-up.
    val operationalHealthService: app.host.ops.OperationalHealthService by lazy {
        // One connector-auth registry feeds both the connection service and its provider auth, so
        // both see the same adapters. Nothing is registered in it here, unlike in hqReadService.
        val connectorAuth = app.host.module.auth.ConnectorAuthRegistry()
        app.host.ops.OperationalHealthService(
            db = database,
            modelRegistry = modelRegistry,
            connectionService = app.host.module.ConnectionService(
                repository = app.host.persistence.ConnectionRepository(database),
                ambientCredentialStore = credentialStore,
                referenceSecretStore = app.host.module.controlplane.LocalDevCloudSecretStore(credentialStore),
                controlPlaneClient = app.host.module.controlplane.LocalDevControlPlaneClient(),
                connectorAuthRegistry = connectorAuth,
                providerAuthService = app.host.module.auth.ProviderAuthService(app.host.persistence.OAuthAttemptRepository(database), credentialStore, connectorAuth),
            ),
            connectorRegistry = app.host.module.connector.ConnectorRegistry(),
            approvalService = approvalService,
            killSwitchRegistry = killSwitchRegistry,
            denialOfWalletService = denialOfWalletService,
            securityAuditService = securityAuditService,
            backupService = backupService,
            executiveRepository = executiveRepository,
            notificationRepository = app.host.ops.OpsNotificationRepository(database),
            incidentRepository = app.host.ops.OpsIncidentRepository(database),
            componentCheckRepository = app.host.ops.OpsComponentCheckRepository(database),
            supportRepository = app.host.ops.OpsSupportRepository(database),
        )
    }
    val denialOfWalletService: app.host.security.DenialOfWalletService by lazy {
        // Built with no entries and the default configuration.
        app.host.security.DenialOfWalletService(emptyMap(), app.host.security.DenialOfWalletService.DoWConfig())
    }
    val operationsQueryService: app.host.ops.OperationsQueryService by lazy {
        app.host.ops.OperationsQueryService(
            releases = app.host.ops.OpsReleaseRepository(database),
            backupService = backupService,
            modelEconomics = app.host.commercial.ModelEconomicsService(commercialLedgerRepository),
            denialOfWalletService = denialOfWalletService,
            securityAuditService = securityAuditService,
            // A hosted host reads its Azure cost with its managed identity, counts its agent runs and names its running build.
            azureCostService = if (hostedMode) app.host.ops.AzureCostManagementService() else null,
            counterSource = if (hostedMode) agentRunRepository::count else null,
            hostedDeployment = hostedMode,
        )
    }
    val localStepUpService: app.host.security.LocalStepUpService by lazy { app.host.security.LocalStepUpService(dataDir) }

    // Licence: the commercial gate over the bundled verification keys (none is bundled) and the licence in the account's secure store.
    val commercialGate: app.host.license.CommercialGate by lazy {
        // The licence callback is a lambda, so accountEntitlementBridge, which itself needs this
        // gate, is built only when a licence changes.
        app.host.license.CommercialGate(app.host.license.LicenseVerifier(), app.host.license.LicenseCache(accountCredentialStore),
            // The licence's modules follow it into the adopted personal workspace's entitlements.
            onLicenseChanged = { accountEntitlementBridge.reconcile(moduleService.ensureDefaultTenant().id) })
    }
    /** Turns the signed-in account's verified licence into entitlement sources of the workspace it adopted. */
    val accountEntitlementBridge: app.host.license.AccountEntitlementBridge by lazy {
        app.host.license.AccountEntitlementBridge(
            commercialGate, moduleRepository, commercialRepository, commercialCatalogueService,
            adoptionService::mappingFor,
        )
    }
    // Security: sign-in by Entra ID access tokens when COLTER_ENTRA_AUTHORITY is set (see EntraIdConfig.fromEnv);
    // such a token carries the MFA step-up that lifting a kill switch needs.
    val identityProvider: app.host.security.AuthIdentityProvider? by lazy {
        // Null when the environment carries no Entra configuration.
        app.host.security.EntraIdConfig.fromEnv(System.getenv())?.let { app.host.security.EntraIdJwtValidator(it) }
    }
    /** The Founder HQ company settings the staff cockpit reads and edits. */
    val founderHqCompanySettingsService: app.host.account.FounderHqCompanySettingsService by lazy {
        app.host.account.FounderHqCompanySettingsService(tenantMembershipRepository, securityAuditService)
    }
    // Executive: company coordination of the canonical team, closed until its startup gates pass.
    val companyCoordinationRepository: app.host.persistence.CompanyCoordinationRepository by lazy {
        app.host.persistence.CompanyCoordinationRepository(database)
    }
    val companyCoordinationService: app.host.executive.CompanyCoordinationService by lazy {
        app.host.executive.CompanyCoordinationService(
            executiveService,
            app.host.executive.KnowledgeGovernanceService(obsidianGateway, executiveRepository),
            app.host.executive.CompanyRealityGate(app.host.executive.CanonicalAuthorityGate(obsidianGateway), promptAuthorityGate, obsidianGateway),
            obsidianGateway, companyCoordinationRepository, executiveRepository,
        )
    }
    val collaborationService: app.host.executive.CollaborationService by lazy {
        app.host.executive.CollaborationService(companyCoordinationService, companyCoordinationRepository, executiveRepository)
    }
    /** The operating cadence: schedules start disabled; only an operator's approval enables one. */
    val operatingCadenceService: app.host.executive.OperatingCadenceService by lazy {
        app.host.executive.OperatingCadenceService(
            companyCoordinationService, obsidianGateway, app.host.persistence.OperatingCadenceRepository(database), executiveRepository,
        )
    }

    // Hosted identity: the Founder HQ browser sign-in (COLTER_ENTRA_TENANT_ID, COLTER_FOUNDER_HQ_CLIENT_ID,
    // COLTER_FOUNDER_HQ_SCOPE), checked with the token validation and the Founder HQ owner at the hosted start.
    val founderHqAuthConfig: app.host.security.FounderHqAuthConfig? by lazy {
        app.host.security.FounderHqAuthConfig.fromEnv(System.getenv())
    }

    /**
     * The entitlement gate of a hosted host's work: a hosted host has no entitlement source, so its
     * gate admits no work (a customer-portal-only deployment runs none at all); a local host has none.
     */
    private fun hostedRuntimeEntitlementGate(founder: app.host.security.FounderHqAuthConfig?): app.shared.contracts.http.RuntimeEntitlementGate =
        if (founder == null) app.shared.contracts.http.CustomerPortalOnlyRuntimeEntitlementGate()
        else app.shared.contracts.http.LegacyCompatibilityRuntimeEntitlementGate()

    /** The customer portal's token validator, set by a hosted start with the portal configured. */
    var customerPortalIdentityProvider: app.host.security.AuthIdentityProvider? = null
        private set

    /**
     * The identity part of a hosted start, failing closed: at least one sign-in (Founder HQ or the
     * customer portal) must be configured; Founder HQ's token validation must trust exactly its
     * browser sign-in; the customer portal's settings must agree; then the audit chain is verified
     * and the Founder HQ owner provisioned (a customer-portal-only deployment provisions it only
     * when its owner is named).
     */
    fun startHostedIdentity(env: Map<String, String> = System.getenv()) {
        // founderHqAuthConfig comes from the process environment, read once, not from env. The
        // portal and Entra settings below do come from env.
        val founder = founderHqAuthConfig
        val portalConfigured = app.host.security.CustomerPortalAuthConfig.fromEnv(env) != null
        if (founder == null && !portalConfigured) {
            throw app.host.security.HostedIdentityConfigurationException("HOSTED_IDENTITY_NOT_CONFIGURED")
        }
        if (founder != null) {
            val entra = app.host.security.EntraIdConfig.fromEnv(env)
                ?: throw app.host.security.HostedIdentityConfigurationException("ENTRA_NOT_CONFIGURED", "COLTER_ENTRA_ROLE_MAP is missing")
            app.host.security.validateHostedIdentityConfiguration(entra, founder)
        }
        if (portalConfigured) {
            // Set only when the portal is configured; otherwise it keeps its previous value, null
            // on a first start.
            customerPortalIdentityProvider = app.host.security.EntraIdJwtValidator(app.host.security.requireHostedCustomerPortalIdentityConfiguration(env))
        }
        // Runs only after every check above has passed, so a refused configuration throws before
        // the identity store is touched.
        app.host.security.initializeHostedIdentityStore(
            database, hostedRuntimeEntitlementGate(founder), { securityAuditService },
            founderHqMembershipProvisioning = {
                app.host.security.FounderHqMembershipProvisioner(
                    tenantMembershipRepository, app.host.security.InitialOwnerBootstrap(tenantMembershipRepository, securityAuditService),
                ).provision(app.host.security.FounderHqMembershipConfig.fromEnv(env))
            },
            environment = env,
        )
    }

    // Institution: the self-compiling institution over the host's database (genome, compiled mission
    // cells, merges into canonical main, beliefs, dashboard), the prospect registry and the engineering model router.
    val institutionRepository: app.host.persistence.InstitutionRepository by lazy { app.host.persistence.InstitutionRepository(database) }
    val missionFidelityGate: app.host.institution.MissionFidelityGate by lazy { app.host.institution.MissionFidelityGate() }
    val genomeService: app.host.institution.GenomeService by lazy { app.host.institution.GenomeService(institutionRepository) }
    val companyCompiler: app.host.institution.CompanyCompiler by lazy {
        app.host.institution.CompanyCompiler(institutionRepository, missionFidelityGate)
    }
    val missionCellRuntime: app.host.institution.MissionCellRuntime by lazy { app.host.institution.MissionCellRuntime(institutionRepository) }
    val realityMergeService: app.host.institution.RealityMergeService by lazy { app.host.institution.RealityMergeService(institutionRepository) }
    val beliefHygieneService: app.host.institution.BeliefHygieneService by lazy { app.host.institution.BeliefHygieneService(institutionRepository) }
    val institutionDashboardService: app.host.institution.InstitutionDashboardService by lazy {
        app.host.institution.InstitutionDashboardService(institutionRepository)
    }
    val prospectRegistryService: app.host.acquisition.ProspectRegistryService by lazy {
        app.host.acquisition.ProspectRegistryService(
            app.host.persistence.AcquisitionRepository(database), commercialRepository,
        )
    }
    val engineeringModelRouter: app.host.engineering.EngineeringModelRouter by lazy {
        app.host.engineering.EngineeringModelRouter(app.host.persistence.EngineeringRepository(database))
    }

    // Executive chat: customer scopes, executive admissions and chat documents, on the quick-chat
    // runtime above. The account authority is the account control plane, asked as the signed-in
    // account; the executive answers with the development model while development providers are on.
    val remoteConversationRepository: app.host.persistence.RemoteConversationRepository by lazy {
        app.host.persistence.RemoteConversationRepository(database)
    }
    val executiveChatJoinRepository: app.host.persistence.ExecutiveChatJoinRepository by lazy {
        app.host.persistence.ExecutiveChatJoinRepository(database)
    }
    val executiveChatService: app.host.conversation.ExecutiveChatService by lazy {
        // The bound control-plane reference builds accountAuthCoordinator here. The model and
        // freeze checks throw IllegalStateException per call, not at construction.
        // whileActivationInactive stays a lambda because quickChatRuntime reaches this service
        // during its own construction.
        app.host.conversation.ExecutiveChatService(
            conversations = conversationRepository,
            joins = executiveChatJoinRepository,
            authority = app.host.conversation.ControlPlaneExecutiveChatAuthority(accountAuthCoordinator::controlPlaneCall),
            executives = executiveRepository,
            executionState = app.host.executive.ExecutionStateService(executiveRepository),
            modeAuthority = ::executiveModeDecision,
            modelProvider = {
                check(modelProviderFactoryAllowsDevelopment) { "No executive model is configured on this host" }
                developmentModel
            },
            // An executive freeze stops governed replies before their model is called.
            streamPolicy = {
                check(!killSwitchRegistry.isEngaged(app.shared.domain.KillSwitch.EXECUTIVE_FREEZE)) { "EXECUTIVE_FREEZE: executive work is frozen" }
            },
            whileActivationInactive = { id, block -> quickChatRuntime.whileInactive(id, block) },
            broadcaster = broadcaster,
            currentUserId = { LOCAL_USER_ID },
            customerConsumption = remoteConversationRepository::customerConsumption,
        )
    }
    val chatDocumentService: app.host.document.ChatDocumentService by lazy {
        app.host.document.ChatDocumentService(
            app.host.persistence.ChatDocumentRepository(database), conversationRepository, quickChatRunRepository, agentRunRepository,
        ) { LOCAL_USER_ID }
    }

    // --- module platform ---
    // The module definitions, tenants and their entitlements, and the commercial catalogue of offers.
    val moduleRepository: app.host.persistence.ModuleRepository by lazy { app.host.persistence.ModuleRepository(database) }
    val moduleService: app.host.module.ModuleService by lazy {
        app.host.module.ModuleService(moduleRepository, broadcaster) { LOCAL_WORKSPACE_ID }
    }
    val commercialCatalogueService: app.host.module.CommercialCatalogueService by lazy {
        app.host.module.CommercialCatalogueService(moduleRepository, commercialRepository, broadcaster)
    }

    /** Seeds the module catalogue (the first pack and the delivery module); adds only what is missing, so it runs on every start. */
    fun seedModuleCatalogue() {
        app.host.seed.Pack1ModuleSeeder.seed(moduleService, commercialCatalogueService)
        app.host.seed.DeliveryModuleSeeder.seed(moduleService, commercialCatalogueService)
    }

    // --- enterprise agent runtime ---
    /**
     * The organisations' local Qwen processes (llama-server `COLTER_QWEN_LLAMA_SERVER` with the GGUF
     * `COLTER_QWEN_MODEL_PATH`, under `qwen-runtime/` in the data folder) or, where none can run,
     * the OpenAI-compatible endpoint `COLTER_QWEN_REMOTE_BASE_URL` (`..._API_KEY`, `..._MODEL`), or
     * on a desktop a local Ollama server (`COLTER_OLLAMA_BASE_URL`).
     */
    val enterpriseQwenSupervisor: app.host.account.EnterpriseQwenProcessSupervisor by lazy {
        // The shutdown hook is added once, with the first build, and closes the supervisor at JVM
        // exit. The remote and Ollama settings are read per call. The Ollama fallback is allowed
        // only off hosted mode.
        app.host.account.EnterpriseQwenProcessSupervisor(
            backend = app.host.account.RealLlamaServerQwenRuntimeBackend(),
            runtimeDir = File(dataDir, "qwen-runtime").toPath(),
            hostedRemoteBaseUrlProvider = { System.getenv("COLTER_QWEN_REMOTE_BASE_URL") },
            hostedRemoteApiKeyProvider = { System.getenv("COLTER_QWEN_REMOTE_API_KEY") },
            hostedRemoteModelProvider = { System.getenv("COLTER_QWEN_REMOTE_MODEL") },
            // A desktop without a local model may use the Ollama server at COLTER_OLLAMA_BASE_URL (its /v1 API).
            desktopOllamaBaseUrlProvider = { System.getenv("COLTER_OLLAMA_BASE_URL") },
            allowDesktopOllamaFallback = !hostedMode,
        ).also { Runtime.getRuntime().addShutdownHook(Thread(it::close)) }
    }

    /** The enterprise agent runtime behind the account coordinator's enterprise routes. */
    val enterpriseAgentRuntime: app.host.account.EnterpriseAgentRuntime by lazy {
        // The coordinator makes the runtime. checkNotNull throws IllegalStateException when
        // configuring left none.
        accountAuthCoordinator.configureEnterpriseRuntime(
            supervisor = enterpriseQwenSupervisor,
            inferenceExecutor = app.host.account.EnterpriseInferenceExecutor(enterpriseQwenSupervisor),
        )
        checkNotNull(accountAuthCoordinator.enterpriseRuntime)
    }

    // --- agent store ---
    /** The store's gate on each use of a purchased product; the control plane books the use. */
    val agentStoreExecutionGate: app.host.commercial.AgentStoreExecutionGate by lazy {
        app.host.commercial.AgentStoreExecutionGate(accountAuthCoordinator)
    }
    /** Paid COLTER products whose checkout a hosted host switches on (`COLTER_STORE_ACTIVATED_PRODUCTS`). */
    val agentStoreApiConfig: app.host.commercial.AgentStoreApiConfig by lazy {
        app.host.commercial.AgentStoreApiConfig(
            app.host.commercial.resolveHostedCommerciallyActivatedStoreProducts(hostedMode, System.getenv("COLTER_STORE_ACTIVATED_PRODUCTS")),
        )
    }

    // --- executive (company operating system, COLTER's intake) ---
    /**
     * The company operating system. Creating it brings the canonical team in (contracts written
     * when missing, manifests registered); executives already stored keep their rows, so an
     * operator's pause survives a restart.
     */
    val companyOperatingSystemService: app.host.executive.CompanyOperatingSystemService by lazy {
        // The canonical team is brought in before the operating system is built, once per process.
        // Building it also builds conductorOperatingEngine and runtimeCompanyExecutiveSource.
        canonicalExecutiveBootstrapper.bootstrap()
        app.host.executive.CompanyOperatingSystemService(
            app.host.persistence.CompanyOperatingRepository(database), companyCoordinationRepository, executiveRepository,
            runtimeCompanyExecutiveSource, conductor = conductorOperatingEngine,
        )
    }
    /**
     * Opens company coordination at a start: executives still starting move to OBSERVING (one an
     * operator paused or stopped stays so, and keeps the gates closed), then the startup gates run
     * against the canonical registry. Closed gates are printed with their blockers; the host serves
     * on, with coordination (and COLTER's objective intake) refusing work.
     */
    fun openCompanyCoordination() {
        // Coordination is made ready before the gates run against the registry's manifests.
        canonicalExecutiveBootstrapper.ensureCoordinationReady()
        val discovered = app.host.executive.CanonicalExecutiveRuntimeRegistry.definitions.map {
            app.host.executive.CanonicalAuthorityGate.DiscoveredManifest(it.manifest.id, it.manifest.name, it.manifest.title, it.manifest.department, "canonical-runtime-registry")
        }
        // The run id "start-<session id>" differs for every process start.
        val gates = companyCoordinationService.runStartupGates(discovered, "start-$sessionId")
        // Closed gates are only printed; nothing throws, so the host keeps starting.
        if (!gates.readyToCoordinate) System.err.println("Company coordination stays closed: ${gates.blockers.joinToString("; ")}")
    }
    /**
     * The Conductor's delivery loop on the host's database, journalled in the data folder. Creating
     * it registers its Founder HQ approval handler, so a decision on the approvals route resumes or
     * halts the waiting work item.
     */
    val conductorOperatingEngine: app.host.executive.ConductorOperatingEngine by lazy {
        app.host.executive.ConductorOperatingEngine(
            db = database, approvals = approvalService, killSwitches = killSwitchRegistry,
            operatingModes = executiveOperatingModeRepository, journalFile = File(dataDir, "conductor-journal.jsonl"),
        )
    }
    /** COLTER's objective intake; CALDER work needs the operating system's proven owner. */
    val colterOperatingService: app.host.executive.ColterOperatingService by lazy {
        app.host.executive.ColterOperatingService(
            companyCoordinationService, executiveRepository, companyCoordinationRepository,
            requireProductionCalderAuthority = app.host.security.colterOperatingService,
        )
    }
    /** Runs a team objective's work items: contributors independently, then the lead with their positions. */
    val executiveObjectiveExecutionService: app.host.executive.ExecutiveObjectiveExecutionService by lazy {
        app.host.executive.ExecutiveObjectiveExecutionService(executiveRepository, workItemExecutorService)
    }

    // Executive runtime certification: prepare and post-restart proofs on the services above.
    /**
     * Company context comes from the tenant's latest Observe cycle; this host records no policy
     * window for it, so the context check fails closed until one exists. The executive model is the
     * development model when development providers are on. This host has no outbound channel, so
     * nothing can record an outbound send and the outbound record count stays zero.
     */
    val executiveRuntimeCertificationService: app.host.executive.ExecutiveRuntimeCertificationService by lazy {
        // With no Observe cycle, the context probe reports not responsive with empty fields, and
        // collectedAt uses the completion time, else the start time. The configuration probe reads
        // ids from a fresh DevModelAdapter, while the model probe calls the admitted
        // developmentModel. A blank or absent completion is FAIL.
        app.host.executive.ExecutiveRuntimeCertificationService(
            canonicalExecutiveBootstrapper, companyCoordinationService, colterOperatingService, executiveService,
            executiveRepository, companyCoordinationRepository, executiveObjectiveExecutionService,
            companyContextProbe = { tenantId, _ ->
                val cycle = liveObserveService.latest(tenantId)
                app.host.executive.CompanyContextEvidence(
                    commandResponsive = cycle != null, snapshotId = cycle?.snapshotId.orEmpty(), observationSequence = cycle?.cycleId.orEmpty(),
                    collectedAt = (cycle?.completedAt ?: cycle?.startedAt)?.toString().orEmpty(), policyWindowExpiresAt = "none recorded",
                    policyWindowActive = false, authorityContext = "OBSERVE_ONLY", mutableAuthorityPresent = false,
                    receiptId = cycle?.correlationId.orEmpty(), cycleSucceeded = cycle?.status == app.shared.domain.ObserveCycleStatus.COMPLETED,
                )
            },
            modelConfigurationProbe = {
                val model = app.host.model.DevModelAdapter().takeIf { modelProviderFactoryAllowsDevelopment }
                app.host.executive.ExecutiveModelConfigurationEvidence(
                    modelResolutionResult = model?.modelId,
                    configuredCredentialProviders = listOfNotNull(model?.let { "development|${it.provider}|LOCAL|enabled=true" }),
                    availableAuthorisedLocatorProviders = listOfNotNull(model?.let { "${it.modelId}|development|model|LOCAL|enabled=true|available=true" }),
                )
            },
            modelProbe = { requestedModelId, prompt ->
                val model = developmentModel.takeIf { modelProviderFactoryAllowsDevelopment }
                val started = System.currentTimeMillis()
                val completion = model?.generate(prompt).orEmpty()
                app.host.executive.ExecutiveModelProbeResult(
                    outcome = if (completion.isNotBlank()) "PASS" else "FAIL", requestedModelId = requestedModelId,
                    resolvedModelId = model?.modelId, provider = model?.provider?.name, local = model?.isLocal ?: false,
                    metadataFingerprint = null, completionLength = completion.length, elapsedMillis = System.currentTimeMillis() - started,
                )
            },
            outboundReceiptCount = { 0 },
        )
    }

    // --- hosted ---
    /** The customer portal sign-in (`COLTER_PORTAL_ENTRA_*`); null when not configured. */
    val customerPortalAuthConfig: app.host.security.CustomerPortalAuthConfig? by lazy {
        app.host.security.CustomerPortalAuthConfig.fromEnv(System.getenv())
    }
    /** The client the customer native sign-in relay calls the customer tenant with; it never follows redirects. */
    val customerNativeAuthUpstream: io.ktor.client.HttpClient by lazy {
        io.ktor.client.HttpClient(io.ktor.client.engine.cio.CIO) { followRedirects = false }
    }
    /** The hosted web app's built files (`COLTER_WEB_DIST_DIR`); the hosted host serves no web app without it. */
    val webDistDir: String? get() = System.getenv("COLTER_WEB_DIST_DIR")?.trim()?.takeIf(String::isNotEmpty)

    // --- founder hq ---
    /**
     * Who may use a hosted Founder HQ: staff members of the Founder HQ tenant, by the membership store
     * of a resolver that serves that one tenant and checks the sign-in directory; refusals audited.
     */
    val hostedHqAccessAuthorizer: app.host.hq.HqAccessAuthorizer by lazy {
        // Access is decided by the Founder HQ tenant resolver below, with refusals recorded in the
        // audit service under the current policy version.
        app.host.hq.HqAccessAuthorizer.hosted(
            hostedFounderHqTenantResolver, app.host.security.FounderHqMembershipConfig.FOUNDER_HQ_TENANT_ID,
            securityAuditService, SECURITY_POLICY_VERSION,
        )
    }
    /** The tenant a hosted staff member acts in: the Founder HQ tenant only, from the membership store and the sign-in directory. */
    val hostedFounderHqTenantResolver: app.host.security.ProductionTenantResolver by lazy {
        // Fixed to hosted mode and to the one Founder HQ tenant, whatever hostedMode says for this
        // host.
        app.host.security.ProductionTenantResolver(
            tenantMembershipRepository,
            app.host.security.TenantIsolationGuard(setOf(app.host.security.FounderHqMembershipConfig.FOUNDER_HQ_TENANT_ID)),
            hostedMode = true, fixedTenant = true,
        )
    }
    val rhysRevenueExecutiveService: app.host.commercial.RhysRevenueExecutiveService by lazy { app.host.commercial.RhysRevenueExecutiveService(database) }
    val junoRelationshipExecutiveService: app.host.commercial.JunoRelationshipExecutiveService by lazy {
        app.host.commercial.JunoRelationshipExecutiveService(database, rhysRevenueExecutiveService)
    }
    val orionIntelligenceExecutiveService: app.host.commercial.OrionIntelligenceExecutiveService by lazy {
        app.host.commercial.OrionIntelligenceExecutiveService(database, rhysRevenueExecutiveService, junoRelationshipExecutiveService)
    }
    val sorenSecurityExecutiveService: app.host.security.SorenSecurityExecutiveService by lazy {
        app.host.security.SorenSecurityExecutiveService(database, app.host.security.SorenSecurityPlatformService())
    }
    val axiomTechnologyExecutiveService: app.host.engineering.AxiomTechnologyExecutiveService by lazy {
        app.host.engineering.AxiomTechnologyExecutiveService(database)
    }

    // --- cold boot ---
    /**
     * The signed-in desktop customer as the account authority vouches for it (its Businesses with
     * Executive use), sealed into the offline authority lease; while the authority cannot be
     * reached, the lease answers for it.
     */
    val nativeCustomerPrincipalResolver: app.host.account.NativeCustomerPrincipalResolver by lazy {
        // Hosted mode is read per call. Both the authority and the session generation come from
        // the account coordinator.
        app.host.account.NativeCustomerPrincipalResolver(
            executiveAuthority = app.host.conversation.ControlPlaneExecutiveChatAuthority(accountAuthCoordinator::controlPlaneCall),
            sessionGeneration = accountAuthCoordinator::currentApplicationSessionGeneration,
            securityAuditService = securityAuditService,
            offlineAuthorityLeaseStore = offlineAuthorityLeaseStore,
            nativeAuthorityEnabled = { hostedMode },
            coordinatorStatusSource = accountAuthCoordinator::currentStatus,
            retentionPolicyVersion = SECURITY_POLICY_VERSION,
        )
    }
    val hqReadService: app.host.hq.HqReadService by lazy {
        // These registries belong to this service alone. The development adapters are registered
        // before the connection service receives them, and a hosted host registers none.
        val connectorAuth = app.host.module.auth.ConnectorAuthRegistry()
        val connectors = app.host.module.connector.ConnectorRegistry()
        // Local installs carry the development reference connector; a hosted instance never offers it.
        if (!hostedMode) {
            connectorAuth.register(app.host.module.auth.DevReferenceAuthAdapter())
            connectorAuth.register(app.host.module.auth.DevReferenceApiKeyAuthAdapter())
            connectors.register(app.host.module.connector.DevReferenceConnector())
        }
        // associate keeps the last definition for a repeated key.
        val definitions = app.host.executive.CanonicalExecutiveRuntimeRegistry.definitions
        app.host.hq.HqReadService(
            db = database,
            approvalService = approvalService,
            killSwitchRegistry = killSwitchRegistry,
            audit = securityAuditService,
            denialOfWallet = denialOfWalletService,
            connectionService = app.host.module.ConnectionService(
                repository = app.host.persistence.ConnectionRepository(database),
                ambientCredentialStore = credentialStore,
                referenceSecretStore = app.host.module.controlplane.LocalDevCloudSecretStore(credentialStore),
                controlPlaneClient = app.host.module.controlplane.LocalDevControlPlaneClient(),
                connectorAuthRegistry = connectorAuth,
                providerAuthService = app.host.module.auth.ProviderAuthService(app.host.persistence.OAuthAttemptRepository(database), credentialStore, connectorAuth),
            ),
            connectorRegistry = connectors,
            knowledgeGovernance = knowledgeGovernanceService,
            manifestRegistry = app.host.hq.DefaultExecutiveManifestRegistry(
                executiveManifests = definitions.associate { it.manifest.id to it.manifest },
                executiveCharters = definitions.associate { it.charter.executiveId to it.charter },
                executivePolicies = definitions.associate { it.authorityPolicy.executiveId to it.authorityPolicy },
                roster = app.shared.domain.CanonicalExecutiveCatalogue.roster,
            ),
            executiveOperatingModes = executiveOperatingModeRepository,
            hostedInstance = hostedMode,
        )
    }
    /** The company operating system's reads of the executives' native services (RHYS, JUNO, ORION, SOREN, AXIOM; ARIA and EZRA's growth records in LIVE). */
    val runtimeCompanyExecutiveSource: app.host.executive.RuntimeCompanyExecutiveSource by lazy {
        // Each executive service is passed as a lambda, so it is built only when the source first
        // reads it.
        app.host.executive.RuntimeCompanyExecutiveSource(
            db = database,
            rhys = { rhysRevenueExecutiveService },
            juno = { junoRelationshipExecutiveService },
            orion = { orionIntelligenceExecutiveService },
            soren = { sorenSecurityExecutiveService },
            axiom = { axiomTechnologyExecutiveService },
            liveIntegrations = { ezraAriaGrowthPortalService },
        )
    }
}
