package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Detalle de sesión: el chat + sus eventos, el estado de la tarea y las aprobaciones pendientes. */
@Serializable data class ChatDetail(
    val chat: ChatView,
    val events: List<Ev> = emptyList(),
    val state: TaskState = TaskState(),
    val pendingApprovals: List<PendingApproval> = emptyList()
)
