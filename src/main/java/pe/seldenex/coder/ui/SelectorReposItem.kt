package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import pe.seldenex.coder.data.RepoInfo

/** Fila de repo de la lista lazy de SelectorRepos; al tocarla alterna su seleccion. */
@Composable
internal fun LazyItemScope.SelectorReposItem(
  index: Int,
  items: List<RepoInfo>,
  elegidos: MutableList<String>,
  varios: Boolean,
) {
  val repo = items[index]
  // Selection matches by fullName, not by index, so it still holds when items change order. `in`
  // scans elegidos linearly.
  FilaRepo(
    nombre = repo.fullName,
    detalle = repo.description,
    privado = repo.`private`,
    sel = repo.fullName in elegidos,
    onClick = { alternar(elegidos, varios, repo.fullName) },
  )
}
