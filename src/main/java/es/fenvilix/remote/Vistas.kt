/*
 * Builds the app's Android views in code, taking every color from Paleta so each screen follows
 * the current theme. Small helpers (dp conversion, rounded shapes, text views, spacers) feed the
 * larger builders: header, card, large buttons and icon buttons. Each builder reads Paleta when it
 * is called, so the palette must be loaded before views are built; pintarVentana does that
 * loading. The theme button saves the next theme and recreates the activity, so the new colors
 * come from rebuilding the views rather than recoloring them.
 */
package es.fenvilix.remote

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Utilidades de interfaz compartidas por todas las pantallas: dp, formas con
 * borde, tipografía y los componentes base (cabecera, tarjeta, botones).
 */
object Vistas {

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5.0, so 5 px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * radio and anchoBorde are in dp. The stroke is drawn only when borde is given; otherwise
     * anchoBorde is ignored.
     */
    fun forma(ctx: Context, relleno: Int, radio: Int, borde: Int? = null, anchoBorde: Int = 1): GradientDrawable = GradientDrawable().apply {
        setColor(relleno); cornerRadius = dp(ctx, radio).toFloat()
        if (borde != null) setStroke(dp(ctx, anchoBorde), borde)
    }

    /**
     * sp goes to textSize, which treats it as scaled pixels. negrita picks the medium font family
     * instead of a bold style.
     */
    fun texto(ctx: Context, texto: CharSequence, sp: Float, color: Int, negrita: Boolean = false, align: Int = Gravity.START) =
        TextView(ctx).apply {
            setText(texto); textSize = sp; setTextColor(color); gravity = align
            typeface = Typeface.create(if (negrita) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
            // Without the extra font padding, vertical spacing comes only from layout, such as the
            // hueco spacers.
            includeFontPadding = false
        }

    /**
     * Width is 1 px and height is alto dp. The LinearLayout params only take effect inside a
     * LinearLayout parent.
     */
    fun hueco(ctx: Context, alto: Int) = View(ctx).apply { layoutParams = LinearLayout.LayoutParams(1, dp(ctx, alto)) }

    /** Pinta la ventana, la barra de estado y la de navegación con la paleta vigente. */
    fun pintarVentana(pantalla: Activity): Unit = with(pantalla) {
        // Loads the palette first so every Paleta read below reflects the saved theme.
        Paleta.cargar(this)
        window.setBackgroundDrawable(ColorDrawable(Paleta.FONDO))
        // The status bar uses the card color, matching the background that cabecera draws at the
        // top.
        window.statusBarColor = Paleta.TARJETA
        window.navigationBarColor = Paleta.FONDO
        val clara = Paleta.tema.barrasClaras
        // On API 30 and later, the mask covers both light flags, so a value of 0 clears them for
        // dark themes. If windowInsetsController is null, the safe call skips the update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                if (clara) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (clara)
                // This assignment replaces the whole visibility flag set rather than adding to it.
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
        }
    }

    /** Botón que guarda el siguiente tema y recrea la actividad. */
    fun botonTema(pantalla: Activity) = ImageButton(pantalla).apply {
        // The theme is captured when the button is built. A click stores the one after it, and
        // recreate rebuilds the screen with the new palette.
        val actual = Paleta.tema
        setImageResource(if (actual.luna) R.drawable.ic_tema_luna else R.drawable.ic_tema_sol)
        setColorFilter(Paleta.PRIMARIO)
        contentDescription = actual.texto
        background = forma(pantalla, Paleta.TARJETA, 6, Paleta.BORDE)
        layoutParams = LinearLayout.LayoutParams(dp(pantalla, 44), dp(pantalla, 44))
        setOnClickListener {
            Paleta.guardar(context, actual.siguiente())
            pantalla.recreate()
        }
    }

    /** Cabecera estándar: logo, título y subtítulo. `derecha` es una vista opcional
     *  al final de la fila. */
    fun cabecera(ctx: Context, titulo: String, subtitulo: String, derecha: View? = null): View {
        // The header stacks three parts top to bottom: a 4 dp primary-colored strip, the content
        // row, and a 1 dp border line.
        val raiz = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Paleta.TARJETA) }
        raiz.addView(View(raiz.context).apply { setBackgroundColor(Paleta.PRIMARIO) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 4)))

        val barra = LinearLayout(raiz.context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 24), dp(ctx, 14), dp(ctx, 24), dp(ctx, 14))
        }
        barra.addView(ImageView(barra.context).apply {
            setImageResource(R.drawable.logo_rfm); contentDescription = null
            layoutParams = LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48))
        })
        val textos = LinearLayout(barra.context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 14), 0, 0, 0) }
        // Builds a new params instance for each child it is used on.
        val lp = { LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) }
        textos.addView(texto(ctx, titulo, 20f, Paleta.TEXTO, negrita = true), lp())
        textos.addView(hueco(ctx, 3))
        textos.addView(texto(ctx, subtitulo, 14f, Paleta.SUAVE), lp())
        // With zero width and weight 1, the text column takes all the space left over, which
        // pushes derecha to the end of the row.
        barra.addView(textos, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // derecha keeps whatever layoutParams it already has, such as the 44 dp square from
        // botonTema.
        if (derecha != null) barra.addView(derecha)
        raiz.addView(barra)
        raiz.addView(View(raiz.context).apply { setBackgroundColor(Paleta.BORDE) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 1)))
        return raiz
    }

    /**
     * relleno is in dp and applies to all four sides.
     */
    fun tarjeta(ctx: Context, relleno: Int = 20) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = forma(ctx, Paleta.TARJETA, 10, Paleta.BORDE)
        setPadding(dp(ctx, relleno), dp(ctx, relleno), dp(ctx, relleno), dp(ctx, relleno))
    }

    /** Botón grande: primario (relleno) o secundario (borde). */
    fun botonGrande(ctx: Context, rotulo: String, principal: Boolean, alPulsar: () -> Unit) = Button(ctx).apply {
        text = rotulo; isAllCaps = false; textSize = 17f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(if (principal) Paleta.TARJETA else Paleta.TEXTO)
        // Setting the state animator to null removes the press elevation animation. Both minimum
        // heights are set because TextView and View each enforce their own.
        stateListAnimator = null; minHeight = dp(ctx, 52); minimumHeight = dp(ctx, 52)
        val normal = forma(ctx, if (principal) Paleta.PRIMARIO else Paleta.TARJETA, 6, if (principal) null else Paleta.BORDE)
        // When pressed, a secondary button's fill changes to the border color.
        val pulsado = forma(ctx, if (principal) Paleta.PRIMARIO_PULSADO else Paleta.BORDE, 6, if (principal) null else Paleta.BORDE)
        background = StateListDrawable().apply {
            // Order matters here: the empty state set matches any state, so the pressed entry must
            // be added first or it would never be chosen.
            addState(intArrayOf(android.R.attr.state_pressed), pulsado); addState(intArrayOf(), normal)
        }
        setOnClickListener { alPulsar() }
    }

    /** Como [botonGrande] pero con un icono a la izquierda. */
    fun botonIcono(ctx: Context, icono: Int, rotulo: String, descripcion: String, principal: Boolean = false, alPulsar: () -> Unit) =
        botonGrande(ctx, rotulo, principal, alPulsar).apply {
            // mutate keeps the tint from changing other drawables loaded from the same resource,
            // which share constant state.
            val img = resources.getDrawable(icono, ctx.theme).mutate().apply {
                setTint(if (principal) Paleta.TARJETA else Paleta.PRIMARIO)
            }
            setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null)
            compoundDrawablePadding = dp(ctx, 10)
            // Vertical padding is zero, so the button's height comes from the 52 dp minimum.
            setPadding(dp(ctx, 12), 0, dp(ctx, 12), 0)
            gravity = Gravity.CENTER
            contentDescription = descripcion
        }

    /** Círculo de color sólido. */
    fun circulo(ctx: Context, color: Int, lado: Int) = GradientDrawable().apply {
        // setSize gives the oval an intrinsic size of lado dp on each side.
        shape = GradientDrawable.OVAL; setColor(color); setSize(dp(ctx, lado), dp(ctx, lado))
    }
}
