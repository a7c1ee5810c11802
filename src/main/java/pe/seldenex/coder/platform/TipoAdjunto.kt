/*
 * Attachment sources offered: camera, photos, documents, or any type.
 */
package pe.seldenex.coder.platform

enum class TipoAdjunto { CAMARA, FOTOS, DOCUMENTOS, CUALQUIERA }
