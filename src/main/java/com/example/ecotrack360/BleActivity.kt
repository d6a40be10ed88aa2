/*
 * Scans for nearby Bluetooth Low Energy devices and lets the signed-in user keep chosen ones as
 * saved references. Each state change shown calls render, which rebuilds the whole screen from the
 * in-memory map of devices found in the current scan and from the records BleDeviceDao returns for
 * the current user. startScan checks permission, then the adapter, then the scanner, in that
 * order; a missing permission hands off to the system request, whose result re-enters startScan.
 * The scanning flag gates stopScan, which onPause calls so a scan does not outlive the visible
 * activity.
 */
package com.example.ecotrack360

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.ecotrack360.data.BleDeviceDao
import com.example.ecotrack360.data.BleDeviceReferenceEntity
import com.example.ecotrack360.data.UserRepository
import com.example.ecotrack360.util.add
import com.example.ecotrack360.util.button
import com.example.ecotrack360.util.card
import com.example.ecotrack360.util.dateTime
import com.example.ecotrack360.util.emptyState
import com.example.ecotrack360.util.screen
import com.example.ecotrack360.util.sectionTitle
import com.example.ecotrack360.util.subtitle
import com.example.ecotrack360.util.title
import com.example.ecotrack360.util.toast

class BleActivity : AppCompatActivity() {
    private lateinit var dao: BleDeviceDao
    /**
     * Set true just before the scan is issued and reset on SecurityException or in stopScan; it
     * picks the button label and makes stopScan do nothing when no scan is running.
     */
    private var scanning = false

    // BLE se usa como referencia de dispositivos ambientales: sensores de aire, beacons o contenedores cercanos.
    private val discovered = mutableMapOf<String, BleDeviceReferenceEntity>()
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Each result looks up the current user again and is dropped when there is none, so
            // results are only kept while someone is signed in.
            val user = UserRepository(this@BleActivity).currentUser() ?: return
            val item = BleDeviceReferenceEntity(
                id = 0L,
                userId = user.id,
                name = result.device.name ?: "Sensor ambiental sin nombre",
                address = result.device.address,
                rssi = result.rssi,
                source = "BLE",
                createdAt = System.currentTimeMillis()
            )
            // Keying by address means repeated advertisements from one device replace its earlier
            // entry, so the list shows one card per device with its latest RSSI and time; the
            // screen is rebuilt for every result.
            discovered[item.address] = item
            render()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dao = BleDeviceDao(this)
        render()
    }

    override fun onPause() {
        super.onPause()
        // The scan ends whenever the activity leaves the foreground and is not restarted on
        // resume, so the user must press the button again.
        stopScan()
    }

    private fun render() {
        // Without a current user the activity closes, and the return skips the rest of the
        // rebuild.
        val user = UserRepository(this).currentUser() ?: run { finish(); return }
        val saved = dao.byUser(user.id)
        // setContentView replaces the previous view tree on every call, so the layout is rebuilt
        // from scratch each time.
        setContentView(screen {
            add(title("Sensores BLE ambientales"))
            add(subtitle("El modulo BLE permite escanear sensores ambientales o dispositivos cercanos de bajo consumo, como beacons, contenedores inteligentes o sensores de calidad del aire."))
            add(card {
                add(sectionTitle("Escaneo"))
                add(button(if (scanning) "Detener escaneo BLE" else "Escanear dispositivos BLE") {
                    if (scanning) stopScan() else startScan()
                })
            })
            if (discovered.isNotEmpty()) {
                add(sectionTitle("Dispositivos detectados"))
                discovered.values.forEach { device ->
                    add(card {
                        add(sectionTitle(device.name))
                        add(subtitle("Direccion: ${device.address}"))
                        add(subtitle("RSSI: ${device.rssi}"))
                        add(button("Guardar referencia ambiental") {
                            // Saving calls render again so the new record appears under saved
                            // references straight away.
                            dao.insert(device)
                            toast("Dispositivo guardado como referencia ambiental.")
                            render()
                        })
                    })
                }
            }
            add(sectionTitle("Referencias guardadas"))
            // The heading always shows; the empty-state message appears only when the DAO returns
            // no records.
            if (saved.isEmpty()) add(emptyState("Aun no hay dispositivos BLE guardados."))
            saved.forEach { device ->
                add(card {
                    add(sectionTitle(device.name))
                    add(subtitle("${device.address} | RSSI ${device.rssi}"))
                    add(subtitle("Guardado: ${dateTime(device.createdAt)}"))
                })
            }
        })
    }

    private fun startScan() {
        // When permission is missing, the scan resumes only through onRequestPermissionsResult
        // after the user answers the request.
        if (!hasBlePermission()) {
            requestBlePermission()
            return
        }
        val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter
        if (adapter == null) {
            toast("BLE no disponible en este dispositivo.")
            return
        }
        if (!adapter.isEnabled) {
            toast("Bluetooth esta apagado. Activalo para escanear sensores BLE.")
            return
        }
        // The adapter can exist while bluetoothLeScanner is still null, so this is checked
        // separately.
        val scanner = scanner() ?: run {
            toast("No se pudo iniciar el escaner BLE. Revisa Bluetooth y permisos.")
            return
        }
        // Setting the flag before startScan lets render show the stop label, and clearing the map
        // makes each scan start with an empty list.
        scanning = true
        discovered.clear()
        try {
            scanner.startScan(callback)
            toast("Escaneo BLE iniciado.")
        } catch (e: SecurityException) {
            toast("Permiso BLE denegado.")
            // Reverting the flag makes the button offer a new scan again.
            scanning = false
        }
        render()
    }

    private fun stopScan() {
        if (!scanning) return
        try {
            // The scanner is looked up fresh; if it is null now, nothing is stopped, but the flag
            // is still cleared below.
            scanner()?.stopScan(callback)
        } catch (e: SecurityException) {
            toast("No se pudo detener el escaneo BLE por permisos.")
        }
        scanning = false
        render()
    }

    private fun scanner(): BluetoothLeScanner? {
        val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        return manager.adapter?.bluetoothLeScanner
    }

    private fun hasBlePermission(): Boolean {
        // On API 31 (S) and newer both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted, and
        // on older versions fine location; this must stay in step with the list in
        // requestBlePermission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestBlePermission() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // The request code 51 is matched in onRequestPermissionsResult, so the two values must
        // change together.
        ActivityCompat.requestPermissions(this, permissions, 51)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Resumes the scan only if every requested permission was granted; a denial of either one
        // ends here, so a permanently denied permission is not requested again in a loop.
        if (requestCode == 51 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        } else {
            toast("Permiso BLE denegado. Activa permisos para escanear sensores ambientales.")
            render()
        }
    }
}
