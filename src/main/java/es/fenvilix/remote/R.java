package es.fenvilix.remote;

/**
 * Identificadores de los recursos usados por el código.
 */
public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_logo = 0x7f020003;
        public static int ic_salir = 0x7f020006;
        public static int ic_notificacion = 0x7f020005;
        public static int logo_rfm = 0x7f020009;
        public static int ic_marca = 0x7f020004;
        public static int ic_hecho = 0x7f020002;
        public static int ic_copiar = 0x7f020000;
        public static int ic_descargas = 0x7f020001;
        public static int ic_tema_sol = 0x7f020008;
        public static int ic_tema_luna = 0x7f020007;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f030000;
    }

    public static final class color {
        private color() { }
        public static int rfm_fondo = 0x7f010000;
        public static int rfm_tarjeta = 0x7f010002;
        public static int rfm_primario = 0x7f010001;
    }

    public static final class string {
        private string() { }
        public static int app_nombre = 0x7f040007;
        public static int notificacion_sesion = 0x7f04000b;
        public static int notificacion_titulo = 0x7f04000c;
        public static int terminar_sesion = 0x7f040010;
        public static int arrancando = 0x7f040008;
        public static int no_arranca = 0x7f04000a;
        public static int accesibilidad_nombre = 0x7f040004;
        public static int accesibilidad_descripcion = 0x7f040002;
        public static int accesibilidad_activa = 0x7f040001;
        public static int accesibilidad_inactiva = 0x7f040003;
        public static int abrir_accesibilidad = 0x7f040000;
        public static int canal_nombre = 0x7f040009;
        public static int segundos_restantes = 0x7f04000f;
        public static int pregunta_titulo = 0x7f04000d;
        public static int aceptar = 0x7f040006;
        public static int rechazar = 0x7f04000e;
        public static int accesibilidad_reactivar = 0x7f040005;
    }

    public static final class style {
        private style() { }
        public static int Theme_Rfm = 0x7f050000;
        public static int Theme_Rfm_Dialogo = 0x7f050001;
    }

    public static final class xml {
        private xml() { }
        public static int accesibilidad = 0x7f060000;
    }
}
