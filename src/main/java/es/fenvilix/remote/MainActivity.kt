/*
 * Builds the main screen entirely in code. It shows a card with the grouped identifier and a copy
 * button, a status line with a coloured dot, the list of pending setup steps, a version label and
 * a fixed bottom bar. onCreate builds the view tree once and paints it from Motor's current state.
 * After that, mostrarEstado repaints the number and status whenever oyente receives new text, and
 * mostrarPasos rebuilds the step rows only when the list from Ajustes.publicar changes. The
 * listeners are attached in onResume and removed in onPause, so updates reach the screen only
 * while it is in the foreground.
 */
package es.fenvilix.remote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Pantalla principal del cliente. Muestra el identificador en grande y
 * agrupado, el estado del soporte y los pasos pendientes antes de empezar,
 * con una barra inferior para abrir las descargas y salir.
 */
class MainActivity : Activity() {

    /**
     * Main-thread handler used only to put back the copy icon after copying. It is created with
     * the object, so it exists before onCreate.
     */
    private val principal = Handler(Looper.getMainLooper())
    /**
     * Last raw status text. VistaEstado.de turns it into a title, detail and tone inside
     * mostrarEstado. It is filled in onCreate before the first paint.
     */
    private var estadoTexto: String = ""

    /**
     * These views are assigned in onCreate and read by mostrarEstado, mostrarPasos and
     * copiarNumero. Calling those methods before onCreate would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var identificador: TextView
    private lateinit var copiar: ImageButton
    private lateinit var punto: View
    private lateinit var estadoTitulo: TextView
    private lateinit var estadoDetalle: TextView
    /**
     * Container that mostrarPasos clears and refills in full; no other code adds views to it.
     */
    private lateinit var filas: LinearLayout
    /**
     * Kept so mostrarPasos can read and restore the scroll position around a rebuild.
     */
    private lateinit var desplazamiento: ScrollView

    /** Evita reconstruir las filas cuando los pasos no han cambiado. */
    private var pasosMostrados: List<Pasos.Paso>? = null

    /**
     * Status listener that stores the text, repaints and keeps the screen on only during a session.
     * It is held in a field so onPause passes Motor.dejarDeEscuchar the same object that onResume
     * registered.
     */
    private val oyente: (String) -> Unit = {
        estadoTexto = it
        mostrarEstado()
        if (Motor.sesionActiva) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    /**
     * Any accessibility-service change re-runs mostrarPasos with its default argument, which keeps
     * the user's scroll position.
     */
    private val oyenteAccesibilidad: () -> Unit = { mostrarPasos() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vistas.pintarVentana(this)

        // Starts empty and is filled by mostrarEstado. It is selectable, so the number can also be
        // copied by hand.
        identificador = Vistas.texto(this, "", 38f, Paleta.PRIMARIO, negrita = true).apply {
            setTextIsSelectable(true)
        }

        copiar = ImageButton(this).apply {
            setImageResource(R.drawable.ic_copiar)
            contentDescription = "Copiar el número"
            background = Vistas.forma(this@MainActivity, Paleta.TARJETA, 6, Paleta.BORDE)
            layoutParams = LinearLayout.LayoutParams(Vistas.dp(this@MainActivity, 44), Vistas.dp(this@MainActivity, 44))
            // The tap goes to copiarNumero, which ignores it while there is no number.
            // mostrarEstado also disables the button in that case.
            setOnClickListener { copiarNumero() }
        }

        // SUAVE is only the starting colour. Every mostrarEstado call replaces this background
        // with a circle in the tone's colour.
        punto = View(this).apply {
            background = Vistas.circulo(this@MainActivity, Paleta.SUAVE, 12)
            layoutParams = LinearLayout.LayoutParams(Vistas.dp(this@MainActivity, 12), Vistas.dp(this@MainActivity, 12)).apply {
                topMargin = Vistas.dp(this@MainActivity, 5)
                rightMargin = Vistas.dp(this@MainActivity, 10)
            }
        }
        estadoTitulo = Vistas.texto(this, "", 17f, Paleta.SUAVE, negrita = true)
        estadoDetalle = Vistas.texto(this, "", 14f, Paleta.SUAVE)

        filas = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // --- Tarjeta del numero ---
        val tarjeta = Vistas.tarjeta(this)
        tarjeta.addView(Vistas.texto(this, "Tu número de ID", 14f, Paleta.SUAVE))
        tarjeta.addView(Vistas.hueco(this, 6))
        tarjeta.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Width 0 with weight 1 lets the number take all the width left over after the
                // fixed 44dp copy button.
                addView(identificador, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(copiar)
            },
        )
        tarjeta.addView(Vistas.hueco(this, 12))
        // A 1dp divider between the number row and the status row.
        tarjeta.addView(
            View(this).apply {
                setBackgroundColor(Paleta.BORDE)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Vistas.dp(this@MainActivity, 1))
            },
        )
        tarjeta.addView(Vistas.hueco(this, 14))
        tarjeta.addView(
            LinearLayout(this).apply {
                addView(punto)
                addView(estadoTitulo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            },
        )

        // --- Contenido desplazable ---
        val contenido = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Vistas.dp(this@MainActivity, 20), Vistas.dp(this@MainActivity, 16), Vistas.dp(this@MainActivity, 20), Vistas.dp(this@MainActivity, 20))
            addView(tarjeta)
            addView(Vistas.hueco(this@MainActivity, 10))
            // The detail text gets 4dp side padding, the same inset the other captions in this
            // column use.
            estadoDetalle.setPadding(Vistas.dp(this@MainActivity, 4), 0, Vistas.dp(this@MainActivity, 4), 0)
            addView(estadoDetalle)
            addView(Vistas.hueco(this@MainActivity, 16))
            // Stays empty here; mostrarPasos fills it at the end of onCreate.
            addView(filas)
            addView(Vistas.hueco(this@MainActivity, 8))
            addView(
                Vistas.texto(this@MainActivity, versionTexto(), 13f, Paleta.SUAVE).apply {
                    setPadding(Vistas.dp(this@MainActivity, 4), 0, 0, 0)
                },
            )
        }

        // --- Estructura: cabecera propia + scroll + barra inferior fija ---
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Pads the layout so the header and bottom bar stay clear of the system bars.
            fitsSystemWindows = true
            addView(Vistas.cabecera(this@MainActivity, "Nexo Asistencia", "Soporte remoto de Nexo Sistemas", Vistas.botonTema(this@MainActivity)))
            desplazamiento = ScrollView(this@MainActivity).apply { addView(contenido) }
            // Height 0 with weight 1 gives the scroll view all the height between the header and
            // the bar. This keeps the bottom bar fixed instead of letting it scroll away.
            addView(desplazamiento, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(barraInferior())
        }
        setContentView(raiz)

        // Uses the text returned by Motor.arrancar when it is not null. Otherwise it falls back to
        // Motor.estado, and to the R.string.arrancando resource if that is empty too. Example:
        // arrancar returns null and estado is empty, so the startup string is shown.
        estadoTexto = Motor.arrancar(this) ?: Motor.estado.ifEmpty { getString(R.string.arrancando) }
        mostrarEstado()
        // Paints the steps before the first onResume. The later call in onResume returns early
        // through pasosMostrados when the list is unchanged.
        mostrarPasos()
    }

    /**
     * Looks up this package's versionName each time it is called; it is called once, while the
     * content is built.
     */
    private fun versionTexto(): String =
        "Versión " + packageManager.getPackageInfo(packageName, 0).versionName

    /** Barra inferior fija: acceso a las descargas y salida explicita de la aplicacion. */
    private fun barraInferior(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Paleta.TARJETA)
        addView(
            View(this@MainActivity).apply {
                setBackgroundColor(Paleta.BORDE)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Vistas.dp(this@MainActivity, 1))
            },
        )
        addView(
            LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Vistas.dp(this@MainActivity, 20), Vistas.dp(this@MainActivity, 10), Vistas.dp(this@MainActivity, 20), Vistas.dp(this@MainActivity, 10))
                // Both buttons have width 0 and weight 1, so they share the row equally, apart
                // from the second button's 12dp left margin.
                addView(
                    Vistas.botonIcono(
                        this@MainActivity, R.drawable.ic_descargas, Descargas.BOTON,
                        "Descargas. Los archivos que te envía el técnico llegan aquí.",
                    ) { AbrirDescargas.abrir(this@MainActivity) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                // Hands this activity to Motor.cerrar; the button's description tells the user it
                // disconnects support and closes the app.
                addView(
                    Vistas.botonIcono(
                        this@MainActivity, R.drawable.ic_salir, "Salir",
                        "Salir. Desconecta este móvil de soporte y cierra la aplicación. Solo volverá a estar disponible cuando la abras.",
                    ) { Motor.cerrar(this@MainActivity) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        leftMargin = Vistas.dp(this@MainActivity, 12)
                    },
                )
            },
        )
    }

    private fun mostrarEstado() {
        val numero = Motor.rfmId
        // When rfmId is empty, a placeholder is drawn in the border colour. Otherwise
        // VistaEstado.idAgrupado formats the number.
        identificador.text = if (numero.isEmpty()) "··· ··· ···" else VistaEstado.idAgrupado(numero)
        identificador.setTextColor(if (numero.isEmpty()) Paleta.BORDE else Paleta.PRIMARIO)
        // While there is nothing to copy, the button is disabled and dimmed to 40% opacity.
        copiar.isEnabled = numero.isNotEmpty()
        copiar.alpha = if (numero.isEmpty()) 0.4f else 1f

        // This when is used as an expression with no else branch, so the compiler requires every
        // Tono to be covered. A new tone will not compile until it is given a colour.
        val aspecto = VistaEstado.de(estadoTexto)
        val color = when (aspecto.tono) {
            VistaEstado.Tono.LISTO -> Paleta.BIEN
            VistaEstado.Tono.SESION -> Paleta.PRIMARIO
            VistaEstado.Tono.NEUTRO -> Paleta.SUAVE
            VistaEstado.Tono.AVISO -> Paleta.AVISO
            VistaEstado.Tono.ERROR -> Paleta.PELIGRO
        }
        // A new circle drawable is built on every repaint, in the colour just chosen.
        punto.background = Vistas.circulo(this, color, 12)
        estadoTitulo.text = aspecto.titulo
        estadoTitulo.setTextColor(color)
        estadoDetalle.text = aspecto.detalle
    }

    private fun copiarNumero() {
        val numero = Motor.rfmId
        // Does nothing while the number is not yet known.
        if (numero.isEmpty()) return
        val portapapeles = getSystemService(ClipboardManager::class.java)
        // Copies the grouped form shown on screen, not the raw rfmId.
        portapapeles.setPrimaryClip(ClipData.newPlainText("Nexo ID", VistaEstado.idAgrupado(numero)))
        copiar.setImageResource(R.drawable.ic_hecho)
        // Puts back the copy icon 1500 ms later through the main handler. Each tap queues its own
        // restore.
        principal.postDelayed({ copiar.setImageResource(R.drawable.ic_copiar) }, 1500)
    }

    /**
     * Pinta los pasos pendientes, o el resumen «todo listo» cuando no queda
     * ninguno. Si AlNumero lo pide, la pantalla vuelve arriba, al número; si no,
     * se conserva el desplazamiento que tenía el usuario.
     */
    private fun mostrarPasos(volverAlNumero: Boolean = false) {
        // Compared with == against the last painted list, which is an element-wise equals check.
        // An equal list therefore skips the rebuild.
        val visible = Ajustes.publicar(this)
        if (visible == pasosMostrados) {
            // Without a rebuild, a call that asks to return (from onResume) still scrolls to the
            // top when AlNumero.sube allows it for the pending steps. post delays the scroll until
            // the current message has run.
            if (volverAlNumero && AlNumero.sube(Pasos.pendientes(visible))) {
                if (desplazamiento.scrollY != 0) desplazamiento.post { desplazamiento.scrollTo(0, 0) }
            }
            return
        }
        pasosMostrados = visible
        // Read before the rows are cleared, so the position reflects what the user was looking at.
        // It is 0 when AlNumero.sube returns true, which sends the screen back to the number.
        val desplazamientoPrevio =
            if (AlNumero.sube(Pasos.pendientes(visible))) 0 else desplazamiento.scrollY
        filas.removeAllViews()
        // AntesDeEmpezar.visibles chooses which steps get rows. An empty result shows the ready
        // summary instead of the heading and list.
        val pendientes = AntesDeEmpezar.visibles(visible)
        if (pendientes.isEmpty()) {
            filas.addView(resumenListo())
        } else {
            filas.addView(
                Vistas.texto(this, "Antes de empezar", 18f, Paleta.TEXTO, negrita = true).apply {
                    setPadding(Vistas.dp(this@MainActivity, 4), 0, 0, 0)
                },
            )
            filas.addView(Vistas.hueco(this, 2))
            filas.addView(
                Vistas.texto(this, "Pulsa cada botón; al terminarlo desaparecerá de aquí.", 14f, Paleta.SUAVE).apply {
                    setPadding(Vistas.dp(this@MainActivity, 4), 0, Vistas.dp(this@MainActivity, 4), 0)
                },
            )
            filas.addView(Vistas.hueco(this, 10))
            // Each pending step becomes its own card, with an 8dp gap below it.
            for (paso in pendientes) {
                filas.addView(
                    fila(paso),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = Vistas.dp(this@MainActivity, 8)
                    },
                )
            }
            filas.addView(
                Vistas.texto(
                    this,
                    AntesDeEmpezar.AVISO_PANTALLA,
                    13f,
                    Paleta.SUAVE,
                ).apply { setPadding(Vistas.dp(this@MainActivity, 4), 0, Vistas.dp(this@MainActivity, 4), 0) },
            )
        }
        // Restaura el desplazamiento tras reconstruir las filas.
        desplazamiento.post { desplazamiento.scrollTo(0, desplazamientoPrevio) }
    }

    /** Resumen que se muestra cuando no queda ningún paso pendiente. */
    private fun resumenListo(): View {
        val tarjeta = Vistas.tarjeta(this, 12)
        tarjeta.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    FrameLayout(this@MainActivity).apply {
                        // A 24dp circle in the BIEN colour that holds the check icon, with 10dp of
                        // space before the title.
                        background = Vistas.circulo(this@MainActivity, Paleta.BIEN, 24)
                        layoutParams = LinearLayout.LayoutParams(Vistas.dp(this@MainActivity, 24), Vistas.dp(this@MainActivity, 24)).apply {
                            rightMargin = Vistas.dp(this@MainActivity, 10)
                        }
                        addView(
                            ImageView(this@MainActivity).apply { setImageResource(R.drawable.ic_marca) },
                            FrameLayout.LayoutParams(Vistas.dp(this@MainActivity, 24), Vistas.dp(this@MainActivity, 24)),
                        )
                    },
                )
                addView(
                    Vistas.texto(this@MainActivity, AntesDeEmpezar.LISTO, 16f, Paleta.BIEN, negrita = true),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
            },
        )
        tarjeta.addView(Vistas.hueco(this, 2))
        // The 34dp start padding equals the 24dp circle plus its 10dp margin, so this hint lines
        // up under the title text.
        tarjeta.addView(
            Vistas.texto(
                this,
                AntesDeEmpezar.AVISO_PANTALLA,
                13f,
                Paleta.SUAVE,
            ).apply { setPadding(Vistas.dp(this@MainActivity, 34), 0, 0, 0) },
        )
        return tarjeta
    }

    /** Una fila de paso: icono «!», título, ayuda y, si lo hay, un botón que abre el lugar. */
    private fun fila(p: Pasos.Paso): View {
        // A 28dp warning circle with a centred "!" and a 12dp right margin.
        val icono = FrameLayout(this).apply {
            background = Vistas.circulo(this@MainActivity, Paleta.AVISO, 28)
            layoutParams = LinearLayout.LayoutParams(Vistas.dp(this@MainActivity, 28), Vistas.dp(this@MainActivity, 28)).apply {
                rightMargin = Vistas.dp(this@MainActivity, 12)
            }
            addView(
                Vistas.texto(this@MainActivity, "!", 16f, Paleta.TARJETA, negrita = true, align = Gravity.CENTER),
                FrameLayout.LayoutParams(Vistas.dp(this@MainActivity, 28), Vistas.dp(this@MainActivity, 28)),
            )
        }
        val tarjeta = Vistas.tarjeta(this, 14)
        tarjeta.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icono)
                addView(
                    Vistas.texto(this@MainActivity, p.titulo, 18f, Paleta.TEXTO, negrita = true),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
            },
        )
        tarjeta.addView(Vistas.hueco(this, 4))
        tarjeta.addView(
            Vistas.texto(this, p.ayuda, 14f, Paleta.SUAVE).apply {
                // The 40dp padding equals the 28dp icon plus its 12dp margin, which aligns the
                // help text under the step title.
                setPadding(Vistas.dp(this@MainActivity, 40), 0, 0, 0)
            },
        )
        // Steps with a null boton get no button. Otherwise the tap passes the step's id to abrir,
        // which forwards it to Ajustes.abrir.
        if (p.boton != null) {
            tarjeta.addView(Vistas.hueco(this, 10))
            tarjeta.addView(
                Vistas.botonGrande(this, p.boton, principal = true) { abrir(p.id) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
        }
        return tarjeta
    }

    /** Abre el ajuste que corrige este paso. */
    private fun abrir(id: Pasos.Id) = Ajustes.abrir(this, id)

    override fun onResume() {
        super.onResume()
        // The listener is registered before Motor.estado is read below, so a change that lands
        // between the two steps is still delivered.
        Motor.escuchar(oyente)
        GestosService.escuchar(oyenteAccesibilidad)
        // Only a non-empty estado replaces the stored text; an empty one keeps the text already
        // shown.
        if (Motor.estado.isNotEmpty()) estadoTexto = Motor.estado
        mostrarEstado()
        // Runs before mostrarPasos, so anything it updates is already in place when
        // Ajustes.publicar is read.
        Ajustes.alVolver(this)
        // On return, allows the screen to jump back to the number when AlNumero.sube asks for it,
        // even if the list is unchanged.
        mostrarPasos(volverAlNumero = true)
        // The screen is kept on only while Motor reports an active session. The flag is set or
        // cleared on every resume and status change, and onPause always clears it.
        if (Motor.sesionActiva) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        // Undoes onResume before super.onPause: it clears the keep-on flag and detaches both
        // listeners, so no repaint arrives while the screen is hidden.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Motor.dejarDeEscuchar(oyente)
        GestosService.dejarDeEscuchar(oyenteAccesibilidad)
        super.onPause()
    }
}
