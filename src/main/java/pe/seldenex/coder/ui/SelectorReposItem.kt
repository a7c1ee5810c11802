package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import pe.seldenex.coder.data.RepoInfo

/** Fila de repo de la lista lazy de SelectorRepos; al tocarla alterna su seleccion. */
@Composable
internal fun LazyItemScope.SelectorReposItem(
  index: Int,
  items: List<RepoInfo>,
  elegidos: List<String>,
  varios: Boolean,
) {
  val repo = items[index]
  // Selection matches by fullName, not by index, so it still holds when items change order. `in`
  // scans elegidos linearly.
  FilaRepo(
    fullName = repo.fullName,
    description = repo.description,
    privado = repo.`private`,
    elegido = repo.fullName in elegidos,
    onClick = { selectorReposAlternar(elegidos, varios, repo.fullName) },
  )
}
