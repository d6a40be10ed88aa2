/*
 * Shows the current user's geolocated environmental reports as coloured markers on a Google Map,
 * laid out in code as a map container above a scrollable column of buttons. onCreate builds the
 * layout, checks Play Services and the Maps API key, then attaches a SupportMapFragment;
 * onMapReady stores the map and draws markers. loadCurrentLocation asks for permission, reads the
 * fused last location and redraws. Mutable fields for mode, location and selected target are
 * written by buttons, marker clicks and location callbacks and read by renderMarkers. A marker
 * click stores its position so "Trazar ruta" can pass it to a navigation intent.
 */
package com.example.ecotrack360

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.ecotrack360.data.EcoOptions
import com.example.ecotrack360.data.EnvironmentalReportEntity
import com.example.ecotrack360.data.EnvironmentalReportRepository
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.util.dateTime
import com.example.ecotrack360.util.toast
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {
    private lateinit var infoText: TextView
    /**
     * Null until onMapReady runs; every use goes through ?. or an early return, so buttons pressed
     * before then do nothing to the map.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Chooses which subset renderMarkers draws; it starts as REPORTS.
     */
    private var mode = MapMode.REPORTS
    /**
     * Last fix from the fused client; it stays null without permission, with providers off or with
     * no cached fix, and then distance sorting has no effect.
     */
    private var currentLocation: Location? = null
    /**
     * Set by a marker click and cleared on every redraw and by "Limpiar mapa"; "Trazar ruta" only
     * acts while it is non-null.
     */
    private var selectedRouteTarget: LatLng? = null
    private var selectedRouteLabel = ""

    /**
     * renderLayout must run first because canLoadGoogleMap and the failure handler write to
     * infoText, which is lateinit and assigned only there. If the map cannot load, the early
     * return also skips location loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        renderLayout()
        if (!canLoadGoogleMap()) return
        val mapFragment = SupportMapFragment.newInstance()
        // Exceptions from the fragment transaction or getMapAsync are caught, so the controls stay
        // usable and show a message instead.
        runCatching {
            supportFragmentManager.beginTransaction().replace(MAP_CONTAINER_ID, mapFragment).commit()
            mapFragment.getMapAsync(this)
        }.onFailure {
            infoText.text = "No se pudo inicializar Google Maps. Revisa Google Play Services, API key y conexion."
        }
        // Runs alongside map setup; renderMarkers returns early while googleMap is null, so
        // markers come from onMapReady or from the later location callback, whichever finishes
        // second.
        loadCurrentLocation()
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        map.uiSettings.isZoomControlsEnabled = true
        map.uiSettings.isMapToolbarEnabled = true
        // Also called after a location arrives, because permission may be granted before the map
        // exists.
        enableMyLocation()
        renderMarkers()
    }

    private fun renderLayout() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(color(R.color.eco_background)) }
        val mapContainer = FrameLayout(this).apply { id = MAP_CONTAINER_ID }
        // Height 0 with weight 1 lets the map fill whatever space the wrap-content ScrollView of
        // controls leaves.
        root.addView(mapContainer, LinearLayout.LayoutParams(-1, 0, 1f))
        val controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(22, 18, 22, 18) }
        infoText = TextView(this).apply {
            textSize = 15f; typeface = Typeface.DEFAULT_BOLD; setTextColor(color(R.color.eco_text)); text = "Mapa ambiental EcoTrack 360"
            background = rounded(color(R.color.eco_surface)); setPadding(18, 16, 18, 16)
        }
        controls.addView(infoText)
        // loadCurrentLocation is asynchronous, so the camera moves to the previous fix, if any,
        // not the one being requested.
        controls.addView(rowButton("Mi ubicacion") {
            loadCurrentLocation()
            currentLocation?.let { googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 15f)) }
        })
        controls.addView(rowButton("Ver mis reportes") { mode = MapMode.REPORTS; renderMarkers() })
        controls.addView(rowButton("Centros de reciclaje") { mode = MapMode.RECYCLING; renderMarkers() })
        controls.addView(rowButton("Reportes cercanos") { mode = MapMode.NEARBY; renderMarkers() })
        controls.addView(rowButton("Trazar ruta") {
            selectedRouteTarget?.let { openRoute(it.latitude, it.longitude, selectedRouteLabel) }
                ?: toast(this, "Selecciona primero un marcador de reporte.")
        })
        // Only markers and the selection are cleared; mode and currentLocation stay, so any mode
        // button redraws.
        controls.addView(rowButton("Limpiar mapa") {
            selectedRouteTarget = null
            selectedRouteLabel = ""
            googleMap?.clear()
            infoText.text = "Mapa limpio. Selecciona una opcion para volver a cargar puntos."
        })
        root.addView(ScrollView(this).apply { addView(controls) }, LinearLayout.LayoutParams(-1, -2))
        setContentView(root)
    }

    private fun rowButton(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        // Sizes are dp scaled by display density: at density 2.0 the minimum height is 100 px and
        // each margin is 12 px.
        minHeight = (50 * resources.displayMetrics.density).toInt()
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, (6 * resources.displayMetrics.density).toInt(), 0, (6 * resources.displayMetrics.density).toInt()) }
        setTextColor(color(R.color.white))
        background = rounded(color(R.color.eco_green))
        setOnClickListener { onClick() }
    }

    private fun renderMarkers() {
        val user = UserRepository(this).currentUser()
        // A missing user closes the activity, and this check runs even before the map check.
        if (user == null) { finish(); return }
        val map = googleMap ?: return
        map.clear()
        // The old markers are removed, so a stale selection would point at a marker that no longer
        // exists.
        selectedRouteTarget = null
        selectedRouteLabel = ""
        // Reports lacking either coordinate are dropped. Sorting is by kilometres from
        // currentLocation; with no location every key is MAX_VALUE, and the stable sort keeps
        // repository order.
        val reports = EnvironmentalReportRepository(this).byUser(user.id)
            .filter { it.latitude != null && it.longitude != null }
            .sortedBy { distanceTo(it.latitude!!, it.longitude!!) ?: Double.MAX_VALUE }

        // NEARBY takes the ten closest after sorting; RECYCLING draws no report markers.
        val visibleReports = when (mode) {
            MapMode.REPORTS -> reports
            MapMode.NEARBY -> reports.take(10)
            MapMode.RECYCLING -> emptyList()
        }
        visibleReports.forEach { report ->
            val point = LatLng(report.latitude!!, report.longitude!!)
            map.addMarker(
                MarkerOptions()
                    .position(point)
                    .title("${report.title} (${EcoOptions.statusLabel(report.status)})")
                    .snippet("${EcoOptions.reportTypeLabel(report.reportType)} | ${EcoOptions.priorityLabel(report.priority)} | ${report.date.dateTime()}")
                    .icon(BitmapDescriptorFactory.defaultMarker(colorFor(report)))
            )
        }
        if (mode == MapMode.RECYCLING) {
            infoText.text = "Centros de reciclaje requiere configurar una integracion real con Places API o cargar puntos oficiales."
        }
        // Returning true consumes the click, so the map's default handling is skipped, which is
        // why showInfoWindow is called here.
        map.setOnMarkerClickListener { marker ->
            marker.showInfoWindow()
            selectedRouteTarget = marker.position
            selectedRouteLabel = marker.title.orEmpty()
            infoText.text = "Seleccionado: ${marker.title}\n${marker.snippet.orEmpty()}\nUsa el boton Trazar ruta para navegar."
            true
        }
        // Zooms to the first visible report at level 13, which is the closest one when a location
        // is known. Otherwise it zooms to the user's location; with neither, the camera stays put.
        firstCameraTarget(visibleReports)?.let { map.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 13f)) }
            ?: currentLocation?.let { map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 13f)) }
        infoText.text = when (mode) {
            MapMode.REPORTS -> if (visibleReports.isEmpty()) "No hay reportes con coordenadas. Crea un reporte y usa tu ubicacion actual." else "Mostrando ${visibleReports.size} reportes ambientales con marcadores."
            MapMode.NEARBY -> if (visibleReports.isEmpty()) "No hay reportes cercanos con coordenadas." else "Reportes ordenados por distancia. Mostrando ${visibleReports.size}."
            MapMode.RECYCLING -> "Centros de reciclaje requiere API key, Places API, Directions API o una fuente oficial de puntos ambientales."
        }
    }

    private fun firstCameraTarget(reports: List<EnvironmentalReportEntity>): LatLng? =
        reports.firstOrNull()?.let { report -> LatLng(report.latitude ?: return null, report.longitude ?: return null) }

    @SuppressLint("MissingPermission")
    private fun loadCurrentLocation() {
        if (!hasLocationPermission()) {
            // The request is answered in onRequestPermissionsResult, which calls this method again
            // once a permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQ_LOCATION)
            return
        }
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // With every provider off, reports are still drawn without distance sorting; the message is
        // set after renderMarkers so its marker count does not replace it.
        if (!gpsEnabled && !networkEnabled) {
            renderMarkers()
            infoText.text = "Ubicacion desactivada. Activa GPS o ubicacion por red para centrar el mapa."
            toast(this, "GPS apagado. Puedes ver reportes guardados con coordenadas.")
            return
        }
        val fused = LocationServices.getFusedLocationProviderClient(this)
        try {
            // A null location is stored too, and renderMarkers then draws without sorting. The
            // null message is set after renderMarkers so its marker count does not overwrite it.
            fused.lastLocation.addOnSuccessListener { location ->
                currentLocation = location
                enableMyLocation()
                renderMarkers()
                if (location == null) infoText.text = "No hay ultima ubicacion disponible. Crea o abre reportes con coordenadas para ver marcadores."
            }.addOnFailureListener {
                toast(this, "No se pudo obtener ubicacion actual. El mapa sigue disponible.")
            }
        } catch (e: SecurityException) {
            toast(this, "Permiso de ubicacion denegado. El mapa sigue disponible.")
        }
    }

    @SuppressLint("MissingPermission")
    private fun enableMyLocation() {
        if (hasLocationPermission()) {
            try {
                googleMap?.isMyLocationEnabled = true
            } catch (e: SecurityException) {
                toast(this, "No se pudo activar la capa de mi ubicacion por permisos.")
            }
        }
    }

    /**
     * Either fine or coarse permission is enough for the fused client and the my-location layer.
     */
    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun openRoute(latitude: Double, longitude: Double, label: String) {
        // The label is percent-encoded inside the query, so "Basura calle 5" becomes
        // "Basura%20calle%205".
        val uri = Uri.parse("google.navigation:q=$latitude,$longitude(${Uri.encode(label)})")
        val mapsIntent = Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps")
        // The first intent is pinned to the Google Maps package; if that app is absent,
        // startActivity throws and runCatching reports a failure.
        if (runCatching { startActivity(mapsIntent) }.isFailure) {
            // Fall back to any app that can handle the navigation URI
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                .onFailure { toast(this, "No se pudo abrir la ruta. Instala Google Maps o revisa la ubicacion.") }
        }
    }

    /**
     * Play Services is checked before the key. A status the user can resolve also shows the
     * platform error dialog tagged with REQ_PLAY_SERVICES.
     */
    private fun canLoadGoogleMap(): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        val status = availability.isGooglePlayServicesAvailable(this)
        if (status != ConnectionResult.SUCCESS) {
            infoText.text = "Google Play Services no esta disponible o necesita actualizarse. El mapa no puede cargarse en este dispositivo."
            if (availability.isUserResolvableError(status)) {
                availability.getErrorDialog(this, status, REQ_PLAY_SERVICES)?.show()
            }
            return false
        }
        if (!hasUsableMapsApiKey()) {
            infoText.text = "Falta configurar una API key valida de Google Maps. Revisa MAPS_API_KEY en local.properties o Gradle."
            return false
        }
        return true
    }

    private fun hasUsableMapsApiKey(): Boolean {
        // The key comes from the manifest meta-data; a missing bundle or entry yields an empty
        // string.
        val metadata = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        val key = metadata?.getString("com.google.android.geo.API_KEY").orEmpty()
        // Rejects blank keys, unresolved build placeholders and sample keys
        return key.isNotBlank() && !key.contains("\${") && !key.contains("YOUR_API_KEY", ignoreCase = true)
    }

    /**
     * Branch order matters: URGENTE wins over any status, so an urgent resolved report is red, not
     * green; unmatched statuses fall to orange.
     */
    private fun colorFor(report: EnvironmentalReportEntity) = when {
        report.priority == "URGENTE" -> BitmapDescriptorFactory.HUE_RED
        report.status == "RESUELTO" -> BitmapDescriptorFactory.HUE_GREEN
        report.status == "EN_REVISION" -> BitmapDescriptorFactory.HUE_AZURE
        report.status == "PENDIENTE" -> BitmapDescriptorFactory.HUE_YELLOW
        else -> BitmapDescriptorFactory.HUE_ORANGE
    }

    /**
     * Haversine distance in kilometres on a sphere of radius 6371 km. From (0,0) to (0,1):
     * deltaLon is 0.017453 rad, a is about 7.615e-5, and the result is about 111.2 km.
     */
    private fun distanceTo(latitude: Double, longitude: Double): Double? {
        val reference = currentLocation ?: return null
        val earthRadius = 6_371.0
        val deltaLat = Math.toRadians(latitude - reference.latitude)
        val deltaLon = Math.toRadians(longitude - reference.longitude)
        val a = sin(deltaLat / 2) * sin(deltaLat / 2) +
            cos(Math.toRadians(reference.latitude)) * cos(Math.toRadians(latitude)) *
            sin(deltaLon / 2) * sin(deltaLon / 2)
        return earthRadius * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any granted entry counts, so coarse-only access is enough. A full denial shows a toast
        // and still draws the stored reports.
        if (requestCode == REQ_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            loadCurrentLocation()
        } else {
            toast(this, "Permiso de ubicacion denegado. Puedes ver reportes guardados sin tu ubicacion actual.")
            renderMarkers()
        }
    }

    private fun color(id: Int) = ContextCompat.getColor(this, id)
    /**
     * Corners are 8 dp, scaled by density like the button sizes.
     */
    private fun rounded(fillColor: Int) = android.graphics.drawable.GradientDrawable().apply {
        shape = android.graphics.drawable.GradientDrawable.RECTANGLE
        cornerRadius = 8 * resources.displayMetrics.density
        setColor(fillColor)
    }

    private enum class MapMode { REPORTS, RECYCLING, NEARBY }

    /**
     * The request codes tag the permission and Play Services dialog results. MAP_CONTAINER_ID is
     * the view id given to the map frame so the fragment transaction can find it.
     */
    companion object {
        private const val REQ_LOCATION = 31
        private const val REQ_PLAY_SERVICES = 32
        private const val MAP_CONTAINER_ID = 10_360
    }
}
