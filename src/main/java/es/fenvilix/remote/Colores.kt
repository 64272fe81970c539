package es.fenvilix.remote

/** Paleta de colores de la interfaz. */
class Colores(
    val fondo: Int,
    val tarjeta: Int,
    val texto: Int,
    val suave: Int,
    val borde: Int,
    val primario: Int,
    val primarioPulsado: Int,
    val peligro: Int,
    val bien: Int,
    val aviso: Int,
)
