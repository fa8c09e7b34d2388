package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Who an artifact is written for. */
@Serializable
enum class ArtifactAudience { STANDARD_CUSTOMER }

/** What is to be produced for a tenant, under which document standard, and by whom. */
@Serializable
data class ArtifactSpecification(
    val specificationId: String,
    val tenantId: String,
    val standardId: String,
    val title: String,
    val audience: ArtifactAudience,
    val purpose: String,
    val createdBy: String,
    val createdAt: Instant,
    val traceId: String,
)

/**
 * One headed block of the artifact's text.
 */
@Serializable
data class ArtifactSection(val sectionId: String, val heading: String, val body: String)

/** One figure of the artifact with its unit, currency and period. */
@Serializable
data class ArtifactMetric(val metricId: String, val name: String, val value: Double, val unit: String, val currency: String, val period: String)

/**
 * Nothing here checks that each row has as many cells as there are headers, so ragged rows can be
 * built.
 */
@Serializable
data class ArtifactTable(val tableId: String, val headers: List<String>, val rows: List<List<String>>)

/** An image file to place in the artifact, with its text alternative. */
@Serializable
data class ArtifactImage(val imageId: String, val path: String, val altText: String)

/** The content of an artifact, apart from how it is laid out. */
@Serializable
data class ArtifactContentModel(
    val sections: List<ArtifactSection>,
    val charts: List<ArtifactMetric> = emptyList(),
    val tables: List<ArtifactTable> = emptyList(),
    val images: List<ArtifactImage> = emptyList(),
)

/** A rendered document: which renderer made it, how many pages, and the SHA-256 of its bytes. */
@Serializable
data class RenderedArtifact(
    val renderedArtifactId: String,
    val specificationId: String,
    val tenantId: String,
    val rendererId: String,
    val rendererVersion: String,
    val pageCount: Int,
    val contentHash: String,
    val renderedAt: Instant,
    val traceId: String,
)
