/*
 * Aggregates mission cells loaded from the InstitutionRepository into per-objective live and
 * killed counts and institution-wide totals of compilations, cells and cash spent.
 */
package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.InstitutionDashboard
import app.shared.domain.InstitutionMetrics
import app.shared.domain.MissionCellStatus

/** The institution's dashboard and metrics, computed from stored state on every call. */
class InstitutionDashboardService(private val repository: InstitutionRepository) {

    /**
     * Matches the objective text exactly; with four matching cells of which one is KILLED, it
     * reports 3 live and 1 killed.
     */
    fun dashboard(objective: String): InstitutionDashboard {
        val cells = repository.loadCells().filter { it.objective == objective }
        val killed = cells.count { it.status == MissionCellStatus.KILLED }
        return InstitutionDashboard(objective, cells.size - killed, killed)
    }

    fun metrics(): InstitutionMetrics {
        val cells = repository.loadCells()
        return InstitutionMetrics(
            compilations = repository.loadCompilations().size,
            missionCellsCreated = cells.size,
            cashCostUsd = cells.sumOf { it.consumed.cashUsd },
        )
    }
}
