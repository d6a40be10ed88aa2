package com.example.ecotrack360

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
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
