package com.example.ecotrack360

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import com.example.ecotrack360.data.BleDeviceDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleActivityTest {
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Test
    fun scanListsAndSavesADevice() {
        val user = signUp()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val screen = launch<BleActivity>().get()
        screen.tap("Escanear dispositivos BLE")
        assertEquals("Escaneo BLE iniciado.", latestToast())
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -60, 0L))
        assertTrue(screen.texts().containsAll(listOf("Direccion: 00:11:22:33:44:55", "RSSI: -60", "Aun no hay dispositivos BLE guardados.")))

        screen.tap("Guardar referencia ambiental")
        assertTrue(screen.texts().contains("00:11:22:33:44:55 | RSSI -60"))
        assertEquals(listOf("BLE"), BleDeviceDao(app).byUser(user.id).map { it.source })
        screen.tap("Detener escaneo BLE")
        assertTrue(screen.texts().contains("Escanear dispositivos BLE"))
    }

    @Test
    fun oneOfTwoBlePermissionsGrantedIsNotAskedAgain() {
        signUp()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val screen = launch<BleActivity>().get()
        screen.tap("Escanear dispositivos BLE")
        val request = shadowOf(screen).lastRequestedPermission
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)))
        assertEquals("Permiso BLE denegado. Activa permisos para escanear sensores ambientales.", latestToast())
    }

    @Test
    fun scanWithBluetoothOffOnlyWarns() {
        signUp()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        launch<BleActivity>().get().tap("Escanear dispositivos BLE")
        assertEquals("Bluetooth esta apagado. Activalo para escanear sensores BLE.", latestToast())
    }
}
