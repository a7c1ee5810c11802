/*
 * Builds the settings screen as one lazy column of sections, each drawn by its own helper, and
 * draws the sheets those sections open after the column. Each section's state is held here in
 * remembered holders and passed down. A section opens a sheet by setting its holder to an id or
 * true, and the sheet's close callback clears it again. MCP servers, OMNIA, nodes and team load
 * once when the screen enters composition. Usage is reloaded each time the account list changes.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.McpServer
import pe.seldenex.coder.data.NodeInfo
import pe.seldenex.coder.data.OmniaInfo
import pe.seldenex.coder.data.Settings
import pe.seldenex.coder.data.TeamInfo
import pe.seldenex.coder.data.UsageItem

/**
 * Uso y ajustes: apariencia y seguridad, continuidad, cuentas con su uso, Guardián, servidores MCP,
 * OMNIA, servidores, equipo y la app. Cada sección carga lo suyo del host al abrir.
 */
@Composable
fun PantallaAjustes(estado: AppState) {
    val colores = LocalColores.current
    // Read once on first composition; later changes to estado.me do not reset this value.
    val ajustes = remember { mutableStateOf(estado.me?.settings ?: Settings()) }
    val uso = remember { mutableStateListOf<UsageItem>() }
    val cuentaAbierta = remember { mutableStateOf<String?>(null) }
    val loginAbierto = remember { mutableStateOf<String?>(null) }
    val agregarCuenta = remember { mutableStateOf(false) }
    val mcp = remember { mutableStateListOf<McpServer>() }
    val agregarMcp = remember { mutableStateOf(false) }
    val omnia = remember { mutableStateOf<OmniaInfo?>(null) }
    val dialogoOmnia = remember { mutableStateOf<String?>(null) }
    val nodos = remember { mutableStateOf<List<NodeInfo>>(emptyList()) }
    val equipo = remember { mutableStateOf<TeamInfo?>(null) }
    val verEquipo = remember { mutableStateOf(false) }
    val verHarness = remember { mutableStateOf(false) }

    // Keyed on Unit, so these four requests start once per entry into composition, each through
    // its own estado.lanzar so one failure does not stop the others.
    LaunchedEffect(Unit) {
        // Clears and refills the snapshot list so the section redraws with the host's contents.
        estado.lanzar { val lista = estado.api.mcp(); mcp.clear(); mcp.addAll(lista) }
        estado.lanzar { omnia.value = estado.api.omnia() }
        estado.lanzar { nodos.value = estado.api.nodos().nodes }
        estado.lanzar { equipo.value = estado.api.equipo() }
    }
    // El uso se recarga cuando cambian las cuentas de AppState: una nueva, un login que terminó o
    // que se canceló, un límite liberado o un cambio de servidor.
    LaunchedEffect(estado.cuentas.toList()) {
        // The key is a copy of the list, so adding or removing an account changes the key and
        // restarts this reload.
        estado.lanzar { val lista = estado.api.uso(); uso.clear(); uso.addAll(lista) }
    }

    Column(Modifier.fillMaxSize().background(colores.fondo)) {
        Encabezado("Ajustes", { estado.atras() })
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            item { with(AparienciaItem(estado)) { Content() } }
            item { ContinuidadSeccion(estado, ajustes, colores)(this) }
            item {
                Column {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { Titulo("Cuentas de coding") }
                        BotonAgregarCuenta(agregarCuenta)
                    }
                    AjustesUsoContent(colores, uso, estado, cuentaAbierta, loginAbierto)(this@item)
                }
            }
            item { with(GuardianItem(estado)) { Content() } }
            item { SeccionServidoresMcp(agregarMcp, mcp, estado) }
            item { OmniaSeccion(omnia, dialogoOmnia)(this) }
            // The servers section appears only once nodes have loaded and at least one exists.
            if (nodos.value.isNotEmpty()) item { with(ServidoresItem(nodos.value, estado, nodos)) { Content() } }
            // The team section appears only once the team has loaded.
            equipo.value?.let { eq -> item { with(EquipoItem(eq, verEquipo, verHarness)) { Content() } } }
            item { AjustesAppSection(estado)(this) }
        }
    }

    // After a new account is created, its login sheet opens and its login starts.
    if (agregarCuenta.value) {
        HojaAgregarCuenta(estado, { agregarCuenta.value = false }) { cuenta ->
            loginAbierto.value = cuenta.id
            iniciarLogin(estado, cuenta.id)
        }
    }
    // The login sheet stays shown while an id is set; closing it clears the id.
    loginAbierto.value?.let { id -> HojaLogin(estado, id) { loginAbierto.value = null } }
    // From one account's sheet, the user can start the login of another account, which opens the
    // login sheet for that id.
    cuentaAbierta.value?.let { id ->
        HojaCuenta(estado, id, { cuentaAbierta.value = null }) { otra ->
            loginAbierto.value = otra
            iniciarLogin(estado, otra)
        }
    }
    // The new server is appended to the local list without reloading the others.
    if (agregarMcp.value) HojaAgregarMcp(estado, { agregarMcp.value = false }) { mcp.add(it) }
    dialogoOmnia.value?.let { tipo -> HojaOmnia(estado, tipo, omnia) { dialogoOmnia.value = null } }
    // Both sheets receive their holder's reset as their close callback.
    if (verEquipo.value) HojaEquipo(estado, equipo) { verEquipo.value = false }
    if (verHarness.value) HojaReglasComunes(estado) { verHarness.value = false }
}
