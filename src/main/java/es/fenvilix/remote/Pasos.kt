package es.fenvilix.remote

/**
 * Builds the setup steps in the fixed order they are shown: accessibility, battery, notices,
 * files, screen.
 */
object Pasos {

    /** Identificador de cada paso. */
    enum class Id { ACCESIBILIDAD, BATERIA, AVISOS, ARCHIVOS, PANTALLA }

    /**
     * - [hecho]: estaba concedido al calcularse.
     * - [boton]: etiqueta del botón de ACCIÓN, o null si no hay acción que
     *   ofrecer (paso ya hecho, o [Id.PANTALLA]).
     */
    data class Paso(
        val id: Id,
        val hecho: Boolean,
        val titulo: String,
        val ayuda: String,
        val boton: String?,
    )

    /**
     * The list order is the display order. PANTALLA is always last and always has hecho = false.
     */
    fun calcular(
        accesibilidad: Accesibilidad.Estado,
        sinRestriccionBateria: Boolean,
        avisosAplican: Boolean,
        avisosPermitidos: Boolean,
        archivosConcedidos: Boolean,
    ): List<Paso> = buildList {
        add(control(accesibilidad))
        add(bateria(sinRestriccionBateria))
        // If notices don't apply, the AVISOS step is left out rather than marked done, so neither
        // pendientes nor Permisos.faltan ever see it.
        if (avisosAplican) add(avisos(avisosPermitidos))
        add(archivos(archivosConcedidos))
        // El permiso para compartir la pantalla se concede en el momento de
        // empezar a compartir. Por eso este paso solo aconseja y NO cuenta
        // en [pendientes].
        add(Paso(
            id = Id.PANTALLA, hecho = false,
            titulo = "Compartir la pantalla",
            ayuda = "Cuando un técnico quiera ayudarte, te lo preguntaremos aquí." +
                " Pulsa «Aceptar» y, en el aviso de Android, «Empezar ahora».",
            boton = null,
        ))
    }

    /**
     * Cuántos pasos quedan por hacer, sin contar [Id.PANTALLA], que se
     * concede en el momento.
     */
    fun pendientes(pasos: List<Paso>): Int =
        pasos.count { it.id != Id.PANTALLA && !it.hecho }

    /**
     * The when covers every Estado, so a new state won't compile until it gets a step here. Only
     * ACTIVA counts as done and has no button; every branch keeps the same Id and title.
     */
    private fun control(estado: Accesibilidad.Estado) = when (estado) {
        Accesibilidad.Estado.ACTIVA -> Paso(
            Id.ACCESIBILIDAD, true,
            "Control remoto",
            "Listo: el técnico podrá tocar y escribir cuando aceptes una sesión.",
            null,
        )
        Accesibilidad.Estado.INACTIVA -> Paso(
            Id.ACCESIBILIDAD, false,
            "Control remoto",
            "Para que el técnico pueda tocar y escribir en tu móvil cuando tú " +
                "aceptes. Se abrirá Accesibilidad: elige «RFM Remoto: control " +
                "remoto» y actívalo.",
            "Activar control remoto",
        )
        Accesibilidad.Estado.RESTRINGIDA -> Paso(
            Id.ACCESIBILIDAD, false,
            "Control remoto",
            "Android lo bloquea porque RFM Remoto no viene de Google Play." +
                "\n1. Pulsa el botón.\n2. Toca ⋮ arriba a la derecha.\n" +
                "3. Toca «Permitir ajustes restringidos» y confirma." +
                "\n4. Vuelve a RFM Remoto: se abrirá solo el ajuste para " +
                "activar el control remoto.",
            "Desbloquear el control remoto",
        )
        Accesibilidad.Estado.REACTIVAR -> Paso(
            Id.ACCESIBILIDAD, false,
            "Control remoto",
            // El ajuste está activado pero el servicio no arrancó: hay que
            // apagarlo y volver a encenderlo.
            "Está activado pero Android no lo ha puesto en marcha: apágalo y " +
                "vuelve a encenderlo.",
            "Volver a activar",
        )
    }

    /**
     * Like archivos and avisos, a done step carries a null button and a pending step carries its
     * action label.
     */
    private fun bateria(hecho: Boolean) = if (hecho) Paso(
        Id.BATERIA, true, "Que no se duerma",
        "Listo: el móvil seguirá disponible para soporte.", null,
    ) else Paso(
        Id.BATERIA, false, "Que no se duerma",
        "Para que el móvil siga disponible para soporte aunque tengas la " +
            "pantalla apagada.",
        "Permitir que siga activo",
    )

    private fun archivos(hecho: Boolean) = if (hecho) Paso(
        Id.ARCHIVOS, true, "Archivos",
        "Listo: el técnico podrá ver y pasar archivos cuando aceptes una " +
            "sesión.", null,
    ) else Paso(
        Id.ARCHIVOS, false, "Archivos",
        "Para que el técnico pueda ver y pasar archivos de tu móvil cuando tú " +
            "aceptes. Se abrirá «Acceso a todos los archivos»: activa el " +
            "interruptor de RFM Remoto.",
        "Dar acceso a los archivos",
    )

    private fun avisos(hecho: Boolean) = if (hecho) Paso(
        Id.AVISOS, true, "Avisos",
        "Listo: verás el aviso mientras un técnico mire tu pantalla.", null,
    ) else Paso(
        Id.AVISOS, false, "Avisos",
        "Para ver el aviso mientras un técnico mire tu pantalla y poder " +
            "terminarla.",
        "Activar avisos",
    )
}
