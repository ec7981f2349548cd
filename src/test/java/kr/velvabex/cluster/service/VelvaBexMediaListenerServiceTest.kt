/*
 * The notification listener service is tested on two payment-style notifications. One comes from a
 * package enrolled through the car book repository and must become a TOLL expense with the amount
 * parsed from its text. The other comes from a package that is not enrolled and must not be
 * recorded, yet it still replaces the latest-notification preview.
 */
package kr.velvabex.cluster.service

import android.app.Application
import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import kr.velvabex.cluster.carbook.ExpenseCategory
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VelvaBexMediaListenerServiceTest {
    /**
     * Builds a posted notification with the package as both package and op package, id 1, no tag,
     * and the given post time.
     */
    private fun posted(pkg: String, title: String, text: String, at: Long): StatusBarNotification {
        val n = Notification.Builder(ApplicationProvider.getApplicationContext(), "t")
            .setContentTitle(title).setContentText(text).build()
        return StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, at)
    }

    @Test
    fun aPaymentAppsTollNotificationBecomesATollExpenseAndAPreview() {
        val container = AppContainer(ApplicationProvider.getApplicationContext<Application>())
        // Enrolls only this package as a payment-notification source, before the service is
        // created.
        container.carBookRepository.togglePaymentNotificationPackage("com.ex.hipass")
        val service = Robolectric.buildService(VelvaBexMediaListenerService::class.java).create().get()

        service.onNotificationPosted(posted("com.ex.hipass", "하이패스", "통행료 3,200원 서울TG", 1_700_000_000_000L))
        // This package is not enrolled, so its toll text adds no expense. It is posted last, so it
        // becomes the preview.
        service.onNotificationPosted(posted("com.ex.other", "이체", "통행료 1,100원 판교TG", 1_700_000_100_000L))

        // single() fails if the unenrolled notification also added an expense.
        val toll = container.carBookRepository.state.value.expenses.single()
        // "3,200원" is read as 3200 with the thousands comma dropped.
        assertEquals(listOf<Any?>(ExpenseCategory.TOLL, 3200L), listOf(toll.category, toll.amountWon))
        val preview = VelvaBexMediaListenerService.latestIncomingNotification.value!!
        assertEquals(listOf<Any?>("com.ex.other", "이체", "통행료 1,100원 판교TG"), listOf(preview.packageName, preview.title, preview.text))
    }
}
