/*
 * Holds three fixed color sets and picks one by the current theme. cargar reads the saved theme
 * from shared preferences, and guardar sets and saves it. Each uppercase color getter reads the
 * theme again on every access, so a change shows on the next read.
 */
package es.fenvilix.remote

import android.content.Context

/** Colores de la app para cada tema; el tema elegido se guarda en las preferencias. */
object Paleta {
    private const val CLAVE = "tema"
    private const val PREFERENCIAS = "rfm_tema"

    private val claro = Colores(
        fondo = 0xFFF4F6F8.toInt(),
        tarjeta = 0xFFFFFFFF.toInt(),
        texto = 0xFF1D2433.toInt(),
        suave = 0xFF5B6576.toInt(),
        borde = 0xFFD6DBE3.toInt(),
        primario = 0xFF0B5CAD.toInt(),
        primarioPulsado = 0xFF09498A.toInt(),
        peligro = 0xFFB3261E.toInt(),
        bien = 0xFF1B7F3B.toInt(),
        aviso = 0xFFB26A00.toInt(),
    )

    private val medio = Colores(
        fondo = 0xFFD5D9DD.toInt(),
        tarjeta = 0xFFE2E6EA.toInt(),
        texto = 0xFF1A1D21.toInt(),
        suave = 0xFF4E545C.toInt(),
        borde = 0xFF9CA3AB.toInt(),
        primario = 0xFF1565C0.toInt(),
        primarioPulsado = 0xFF0F4F99.toInt(),
        peligro = 0xFFA8221A.toInt(),
        bien = 0xFF166E32.toInt(),
        aviso = 0xFF9A5C00.toInt(),
    )

    private val oscuro = Colores(
        fondo = 0xFF1E2024.toInt(),
        tarjeta = 0xFF282A2E.toInt(),
        texto = 0xFFE4E6EA.toInt(),
        suave = 0xFF9CA0A8.toInt(),
        borde = 0xFF5C6068.toInt(),
        primario = 0xFF5B9FE3.toInt(),
        primarioPulsado = 0xFF4A90D9.toInt(),
        peligro = 0xFFF06A60.toInt(),
        bien = 0xFF4CC36E.toInt(),
        aviso = 0xFFE0A03A.toInt(),
    )

    /**
     * Stays CLARO until cargar or guardar runs. Volatile, so a theme written on one thread is seen
     * by getters on another.
     */
    @Volatile var tema: Tema = Tema.CLARO

    /**
     * Each theme maps to its own fixed Colores instance, and the same instance comes back on every
     * call.
     */
    fun colores(t: Tema): Colores = when (t) {
        Tema.CLARO  -> claro
        Tema.MEDIO  -> medio
        Tema.OSCURO -> oscuro
    }

    /** Lee el tema guardado en las preferencias. */
    fun cargar(contexto: Context) {
        tema = Tema.desde(
            contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).getString(CLAVE, null))
    }

    fun guardar(contexto: Context, t: Tema) {
        tema = t
        // apply() writes in the background, so tema is set first and getters see the new theme
        // before the preference reaches disk.
        contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
            .edit().putString(CLAVE, t.nombre).apply()
    }

    /**
     * Computed on every access. For example, after guardar(ctx, Tema.OSCURO), the next FONDO read
     * returns 0xFF1E2024.
     */
    private val actual get() = colores(tema)

    val FONDO: Int get() = actual.fondo
    val TARJETA: Int get() = actual.tarjeta
    val TEXTO: Int get() = actual.texto
    val SUAVE: Int get() = actual.suave
    val BORDE: Int get() = actual.borde
    val PRIMARIO: Int get() = actual.primario
    val PRIMARIO_PULSADO: Int get() = actual.primarioPulsado
    val PELIGRO: Int get() = actual.peligro
    val BIEN: Int get() = actual.bien
    val AVISO: Int get() = actual.aviso
}
