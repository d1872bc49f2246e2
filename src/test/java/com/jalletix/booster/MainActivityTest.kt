package com.jalletix.booster

import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    @Test
    fun splashGivesWayToActivationScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pump()
        assertTrue(activity.texts().toString(), "Đang khởi động hệ thống VIP..." in activity.texts())
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        waitFor { !vm.booting }
        assertTrue(activity.texts().toString(), "KÍCH HOẠT NGAY" in activity.texts())
        assertEquals("1.0.0", vm.config?.androidVersion)
        assertEquals("GET /app/config", backend.requests.first())
    }
}
