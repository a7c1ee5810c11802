/*
 * Builds the app's root Compose UI and picks the screen from AppState: login when there is no
 * token, the lock screen while locked, otherwise the animated current destination. On top of
 * whichever screen is showing, it may draw a timed toast from `estado.aviso` and an update sheet
 * from `estado.nuevaVersion`. Both overlays are cleared by writing null back into the shared
 * state. The login and lock screens call into AppState and Plataforma to sign in, unlock or sign
 * out, and leave screen switching to `AppCoder` reacting to the state they change.
 */
package pe.seldenex.coder.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Plataformas
import pe.seldenex.coder.data.Release
import pe.seldenex.coder.platform.Plataforma

@Composable
fun AppCoder(estado: AppState) {
    TemaCoder(estado.tema) {
        val c = LocalColores.current
        // Safe-drawing insets plus IME padding keep every screen and overlay clear of system bars
        // and the soft keyboard.
        Box(
            Modifier
                .fillMaxSize()
                .background(c.fondo)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters: a missing token wins over `bloqueada`, so the lock screen only
            // appears once a session exists.
            when {
                // No hay sesión con Coder: pedir ingreso.
                estado.token == null -> PantallaIngreso(estado)

                // Sesión válida: dejar pasar por huella/PIN del celular.
                estado.bloqueada -> PantallaBloqueo(estado)

                else -> AnimatedContent(
                    targetState = estado.actual,
                    label = "pantalla",
                ) { destino -> PantallaAnimada(this, destino, estado) }
            }

            // El aviso emergente va al final del Box para que quede por
            // encima de todas las pantallas, incluida la de bloqueo.
            estado.aviso?.let { mensaje ->
                LaunchedEffect(mensaje) {
                    // The effect is keyed on the message text, so setting a different message
                    // restarts the 3.6 second timer. Assigning an equal string while it is showing
                    // does not restart it.
                    delay(3600)
                    estado.aviso = null
                }
                // Colours are inverted (background `texto`, text `fondo`) so the toast stands out
                // from the screen. Tapping it dismisses it before the timer ends.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 96.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(c.texto)
                        .clickable { estado.aviso = null }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(mensaje, color = c.fondo, fontSize = 14.sp, modifier = Modifier.weight(1f))
                }
            }

            // La nueva versión la decide el usuario. Vive encima de todo,
            // incluido el bloqueo.
            estado.nuevaVersion?.let { version ->
                DialogoVersion(estado, version)
            }
        }
    }
}

// Aviso de la versión nueva: el usuario elige si actualizar ahora o luego.
@Composable
private fun DialogoVersion(estado: AppState, version: Release) {
    val c = LocalColores.current
    val scope = rememberCoroutineScope()
    // `progreso` is null while idle and holds a 0..1 fraction once an update starts. That single
    // value drives whether the sheet can be closed, the button label and enabled state, and
    // whether "Luego" is shown.
    val progreso = remember { mutableStateOf<Float?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // While a download is running, `cerrable` is false, so closing through `cerrar` should not be
    // offered mid-download.
    HojaCoder(
        titulo = "Nueva versión ${version.versionName}",
        cerrar = { estado.nuevaVersion = null },
        cerrable = progreso.value == null,
    ) {
        Text(
            text = version.notes.ifBlank { "Hay una versión nueva de Coder." },
            color = c.texto,
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )

        progreso.value?.let {
            Barra(it, c.texto, Modifier.fillMaxWidth())
            // The fraction is truncated, not rounded: 0.426 shows "Descargando 42 %" and 0.999
            // shows 99 %.
            Text("Descargando ${(it * 100).toInt()} %", color = c.tenue, fontSize = 13.sp)
        }

        error.value?.let { Text(it, color = c.error, fontSize = 14.sp) }

        // Setting `progreso` to 0f before launching disables the button at once, so a second tap
        // cannot start another install. The install runs in the composable's scope and gets both
        // states so it can report progress and errors back.
        BotonPrincipal(
            texto = if (progreso.value == null) "Actualizar" else "Actualizando…",
            habilitado = progreso.value == null,
            alTocar = {
                progreso.value = 0f
                scope.launch { instalarDesdeDialogo(version, progreso, error) }
            },
        )
        if (progreso.value == null) {
            Enlace(
                texto = "Luego",
                alTocar = { estado.nuevaVersion = null },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

@Composable
fun PantallaIngreso(estado: AppState) {
    val c = LocalColores.current
    // El correo y la contraseña se envían directo desde la app; también se
    // puede entrar por el navegador con Omnia ID.
    var usarCorreo by remember { mutableStateOf(false) }
    // The initial email is read once from the stored "ultimo_email" key. If nothing is stored, the
    // field starts as an empty string.
    var email by remember { mutableStateOf(Plataforma.leer("ultimo_email").orEmpty()) }
    var clave by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var cargando by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Together with the weighted spacer below the brand block, this centres that block
        // vertically in the space above the buttons.
        Spacer(Modifier.weight(1f))
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(c.acento),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Code, null, Modifier.size(30.dp), tint = c.sobreAcento)
            }
            Spacer(Modifier.height(18.dp))
            Text("Coder", color = c.texto, fontSize = 32.sp, fontWeight = FontWeight.Bold,
                letterSpacing = (-0.6).sp)
            Spacer(Modifier.height(10.dp))
            Text(
                "Conversa con Claude, Codex y Antigravity sobre tus proyectos de OMNIA.",
                color = c.tenue, fontSize = 16.sp, textAlign = TextAlign.Center,
                lineHeight = 24.sp, modifier = Modifier.padding(horizontal = 24.dp),
            )
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Each of the three keys gets a brand dot and the short label from
                // `Plataformas.corto`.
                listOf("claude", "codex", "antigravity").forEach { plat ->
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        PuntoMarca(plat, tamano = 8.dp)
                        Text(Plataformas.corto(plat), color = c.tenue, fontSize = 12.sp)
                    }
                }
            }
        }
        Spacer(Modifier.weight(1f))

        // `usarCorreo` starts false, so the browser option is offered first. The button swaps in
        // the email form, and the link below swaps it back.
        if (!usarCorreo) {
            // Ingreso por el navegador con Omnia ID.
            BotonPrincipal("Continuar con Omnia ID", alTocar = { Plataforma.abrirUrl(estado.api.urlIngresoOmnia) })
            Spacer(Modifier.height(12.dp))
            BotonSecundario("Entrar con correo y contraseña", alTocar = { usarCorreo = true })
        } else {
            CampoTexto(
                valor = email, cambio = { email = it },
                marcador = "Correo de Omnia ID", tipoTeclado = KeyboardType.Email,
            )
            Spacer(Modifier.height(10.dp))
            CampoTexto(valor = clave, cambio = { clave = it }, marcador = "Contraseña", password = true)
            Spacer(Modifier.height(14.dp))
            BotonPrincipal(
                texto = if (cargando) "Entrando…" else "Entrar",
                habilitado = !cargando && email.isNotBlank() && clave.isNotBlank(),
                alTocar = {
                    cargando = true; error = null
                    Plataforma.guardar("ultimo_email", email.trim())
                    estado.ingresarConClave(email, clave) { msg ->
                        cargando = false; error = msg
                    }
                },
            )
            Enlace("Usar el navegador con Omnia ID", alTocar = { usarCorreo = false },
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp))
        }

        // Shown under either login mode, so an error from the email form stays visible after
        // switching back to the browser option.
        error?.let {
            Text(it, color = c.error, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Después del primer ingreso, la app se desbloquea con tu huella.",
            color = c.tenue, fontSize = 13.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// Pantalla de bloqueo: pide el desbloqueo solo al entrar.
@Composable
fun PantallaBloqueo(estado: AppState) {
    val c = LocalColores.current
    // Pedir huella apenas aparece la pantalla.
    LaunchedEffect(Unit) { estado.desbloquear() }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            Modifier.size(112.dp).clip(RoundedCornerShape(56.dp)).background(c.superficie2),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Fingerprint, null, Modifier.size(56.dp), tint = c.texto)
        }
        Spacer(Modifier.height(20.dp))
        Text("Coder está bloqueado", color = c.texto, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text("Usa tu huella para continuar", color = c.tenue)
        Spacer(Modifier.height(24.dp))
        BotonPrincipal("Desbloquear con huella", alTocar = { estado.desbloquear() },
            modifier = Modifier.padding(horizontal = 24.dp))
        Spacer(Modifier.height(8.dp))
        // Signing out from here lets the user leave the lock screen when they cannot unlock.
        Enlace("Cerrar sesión", alTocar = { estado.salir() })
    }
}
