package es.fenvilix.remote

/**
 * Qué paquete ofrecer para quitar la optimización de batería.
 */
object AjusteBateria {

    /**
     * Paquetes preferidos cuando hay varios, por orden.
     */
    private val PREFERIDAS = listOf(
        "com.android.settings",
        "com.miui.powerkeeper",
    )

    /**
     * Si hay UNA sola opción, vale esa. Si hay varias se elige la primera de [PREFERIDAS] que esté;
     * si no hay ninguna, null.
     */
    fun elegir(paquetes: List<String>): String? =
        paquetes.singleOrNull() ?: PREFERIDAS.firstOrNull { it in paquetes }
}
