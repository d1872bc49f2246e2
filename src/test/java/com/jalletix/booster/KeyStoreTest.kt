package com.jalletix.booster

import com.jalletix.booster.ui.screens.VipScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyStoreTest : AppTest() {
    @Test
    fun registerLogOutAndLogIn() {
        val a = launch()
        val vm = a.vm()
        a.click("Đăng ký")
        a.click("Chưa có tài khoản? Đăng ký")
        a.type("Email", "an@booster.test")
        a.type("Tên đăng nhập", "an")
        a.click("Đăng ký")
        waitFor { !vm.loading }
        assertTrue(a.texts().toString(), "Cần nhập email, tên đăng nhập và mật khẩu" in a.texts())
        a.type("Mật khẩu", "mat-khau-1")
        a.click("Đăng ký")
        waitFor { vm.account != null && vm.storeProducts.isNotEmpty() }
        assertTrue(a.texts().toString(), a.texts().containsAll(listOf("an", "0đ", "Đã tạo tài khoản an")))

        val vip = show { VipScreen(vm) }
        vip.click("Đăng xuất")
        // The VIP screen's own account refresh may still land after this; the session is gone either way.
        waitFor { vm.message == "Đã đăng xuất tài khoản" }
        assertNull(prefs.accessToken)
        assertTrue(vip.texts().toString(), "Đăng nhập / Mua key" in vip.texts())
        a.click("Đã có tài khoản? Đăng nhập")
        a.type("Email hoặc tên đăng nhập", "AN@booster.test")
        a.type("Mật khẩu", "sai")
        a.click("Đăng nhập")
        waitFor { !vm.loading }
        assertTrue(a.texts().toString(), "Sai tên đăng nhập hoặc mật khẩu" in a.texts())
        a.type("Mật khẩu", "mat-khau-1")
        a.click("Đăng nhập")
        waitFor { vm.account != null }
        assertEquals("an@booster.test", vm.account?.email)
        assertTrue(backend.requests.contains("GET /app/me"))
    }

    @Test
    fun productsBuyUnpaidThenWithWalletAndClose() {
        val a = launch()
        val vm = a.vm()
        vm.register("bao@booster.test", "bao", "mat-khau-2")
        waitFor { vm.account != null && vm.storeProducts.isNotEmpty() }
        a.click("Đăng ký")
        // APK products only, with their prices, badges and stock.
        assertEquals(listOf("apk-7d", "apk-30d", "apk-365d"), vm.storeProducts.map { it.id })
        assertTrue(a.texts().toString(), a.texts().containsAll(listOf("BCK STONE APK 7 ngày", "HOT", "50,000đ", "70,000đ", "Còn 20 key", "Hết key")))

        a.click("Mua key")
        waitFor { !vm.purchasing }
        assertTrue(a.texts().toString(), "Số dư ví không đủ: cần 50000đ, ví còn 0đ" in a.texts())
        assertTrue(vm.myKeys.isEmpty())

        backend.setWallet("bao", 80_000)
        a.click("Mua key")
        waitFor { !vm.purchasing }
        val key = vm.myKeys.single()
        assertEquals("BCK STONE APK 7 ngày", key.productName)
        assertEquals(30_000L, vm.account?.balance)
        assertTrue(a.texts().toString(), "Máy chủ license thử nghiệm từ chối kích hoạt key ${key.key}" in a.texts())
        assertNull(vm.license)

        a.click("Quay lại")
        assertTrue(a.texts().toString(), "KÍCH HOẠT NGAY" in a.texts())
    }
}
