package app.host.executive.benchmark

/** How the held-out file's hash relates to the committed one. */
enum class HoldoutCommitmentState { MATCHES, DIFFERS, NOT_YET_COMMITTED }
