package es.fenvilix.remote

import java.nio.ByteBuffer

import kotlin.jvm.JvmStatic

/** Puente JNI con el núcleo (librfm_android.so). */
object Nativo {
    init {
        // Runs once, the first time Nativo is used; if loading fails the error surfaces from that
        // first call, and as an Error it is not caught by catch (Exception).
        System.loadLibrary("rfm_android")
    }

    /**
     * Da de alta la estación y devuelve un JSON con `estado`: OK con
     * `rfm_id`, REINTENTAR con `texto` y `espera_s`, u otro con `texto`.
     */
    @JvmStatic external fun nativeAlta(
        conf: String?,
        nombreEquipo: String,
        dirEstado: String,
        dirClaves: String,
        sellador: SelladorKeystore,
    ): String

    /**
     * Arranca el núcleo. Devuelve null si arrancó o el texto del error.
     * `fabricaCodificador` es null si no hay codificador disponible.
     */
    @JvmStatic external fun nativeArrancar(
        config: String,
        nombreEquipo: String,
        ancho: Int,
        alto: Int,
        dirClaves: String,
        sellador: SelladorKeystore,
        fabricaCodificador: FabricaCodificador?,
        portapapeles: PortapapelesAndroid,
    ): String?

    /** Siguiente evento del núcleo en JSON, o null si no llega ninguno en `esperaMs`. */
    @JvmStatic external fun nativeSiguienteEvento(esperaMs: Int): String?
    @JvmStatic external fun nativeSiguienteGesto(esperaMs: Int): String

    @JvmStatic external fun nativeFotograma(datos: ByteBuffer, ancho: Int, alto: Int, paso: Int): Boolean

    @JvmStatic external fun nativePantalla(ancho: Int, alto: Int): Boolean

    @JvmStatic external fun nativeResponder(aceptar: Boolean): Boolean

    /**
     * Motor sends false both when access is missing and while it is being asked for.
     */
    @JvmStatic external fun nativeAccesoArchivos(concedido: Boolean)

    @JvmStatic external fun nativeCarpetaDescargas(): String

    @JvmStatic external fun nativeChatRespuesta(texto: String): Boolean

    @JvmStatic external fun nativePermisosFaltan(faltan: String)

    /**
     * Motor keeps its own copy of the id in rfmId, taken from the registration result.
     */
    @JvmStatic external fun nativeRfmId(): String

    /** Descarga la actualización; `progreso` recibe el avance. */
    @JvmStatic external fun nativeDescargarActualizacion(
        version: String,
        dirEstado: String,
        dirApk: String,
        dirClaves: String,
        sellador: SelladorKeystore,
        progreso: ProgresoDescarga,
    ): String

    /** Busca actualización y devuelve el resultado en JSON. */
    @JvmStatic external fun nativeBuscarActualizacion(
        version: String,
        dirEstado: String,
        dirApk: String,
        dirClaves: String,
        sellador: SelladorKeystore,
    ): String

    /** Para el núcleo; [Motor.cerrar] la llama fuera del hilo principal. */
    @JvmStatic external fun nativeParar()
}
