/*
 * Renders the repository section of a project as one lazy-list item: a card with a row per repo,
 * the divider after each row, an add option and, when repos exist, a pull-all option. Each row's
 * status is read from a shared map keyed by repo directory. Both sync actions run through
 * `estado.lanzar` and then increment the shared reload counter, whether or not the call failed.
 * The add option only sets a flag that opens the repo sheet.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ProjectDetail
import pe.seldenex.coder.data.RepoStatus

// Lambda del `item { }` del LazyColumn.
internal class ProyectoItemContent(
    private val detail: ProjectDetail,
    private val estado: AppState,
    private val proyectoId: String,
    private val colores: Colores,
    private val estadosRepos: MutableState<Map<String, RepoStatus>>,
    private val recarga: MutableState<Int>,
    private val hojaRepos: MutableState<Boolean>,
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Titulo("Repos")
            Tarjeta(Modifier.fillMaxWidth()) {
                Column {
                    for (ref in detail.repos) {
                        // Null when the map has no entry for this directory; the row receives it
                        // unchanged.
                        val status = estadosRepos.value[ref.dir]
                        FilaRepoProyecto(
                            ref, status,
                            remember(estado, proyectoId, ref) {
                                {
                                    // This calls the same project-wide operation as "Traer
                                    // cambios". Keying `remember` on `estado`, `proyectoId` and
                                    // `ref` rebuilds the lambda only when one of them changes.
                                    estado.lanzar {
                                        runCatching { estado.api.traerCambiosProyecto(proyectoId) }
                                            .onFailure { estado.avisar("no pude sincronizar: ${it.message}") }
                                        // `runCatching` absorbs the exception, so this increment
                                        // also runs after a failure.
                                        recarga.value++
                                    }
                                }
                            },
                        )
                        // The divider is drawn after every repo, including the last one, so it
                        // also separates the final repo from the add option.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(colores.linea)
                        )
                    }
                    // Keyless `remember` keeps a single lambda for this item, and tapping it only
                    // sets `hojaRepos` to true.
                    FilaOpcion(
                        "+ Agregar repo",
                        "de OMNIA Git",
                        remember { { hojaRepos.value = true } },
                    )
                    // With an empty repo list, this divider and the pull option are skipped, so
                    // the card ends at the add option.
                    if (detail.repos.isNotEmpty()) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(colores.linea)
                        )
                        FilaOpcion(
                            "Traer cambios",
                            "git pull de todos",
                            remember(estado, proyectoId) {
                                {
                                    estado.lanzar {
                                        runCatching { estado.api.traerCambiosProyecto(proyectoId) }
                                            .onFailure { estado.avisar("falló el pull: ${it.message}") }
                                        // The increment happens after the pull finishes or fails,
                                        // never before it.
                                        recarga.value++
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
