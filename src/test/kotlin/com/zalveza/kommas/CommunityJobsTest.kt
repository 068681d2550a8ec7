/*
 * Robolectric tests for the community detail, member list, member detail and invite screens, each
 * run inside withBackend after logging in. Screens are launched directly with string extras
 * through start. Lists are read only once their adapter is set. Clicks are checked by the activity
 * name and extras of the intent they start, read through opened. The invite test also checks the
 * order of the form's messages, the phone field's prefix handling, toggling a community on and
 * off, and the JSON the backend received.
 */
package com.zalveza.kommas

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.zalveza.kommas.activity.communitydetail.CommunityDetailActivity
import com.zalveza.kommas.activity.member.MemberActivity
import com.zalveza.kommas.activity.memberdetail.MemberDetailActivity
import com.zalveza.kommas.database.KommasDatabaseModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommunityJobsTest {

    /**
     * Collects the text of view id from every row of the list, in row order, as one flat list.
     */
    private fun texts(list: RecyclerView, id: Int) = items(list).flatMap { texts(it, id) }

    /** A screen started as the screen before it starts it, with these extras, after login. */
    private fun start(screen: Class<*>, vararg extras: Pair<String, String>) =
            launch(Intent(RuntimeEnvironment.getApplication(), screen).apply { extras.forEach { putExtra(it.first, it.second) } })

    @Test
    fun communityDetailShowsTheCommunityAndItsMembers() = withBackend {
        loginAs("budi@kommas.example", "budi123")
        // The member count is expected as shown on screen, trailing space included.
        val detail = start(CommunityDetailActivity::class.java, "idcommunity" to "2")
        val strip = detail.findViewById<RecyclerView>(R.id.member_horizontal_recycler_view)
        waitFor("the member strip") { strip.adapter != null }
        assertEquals(listOf("Kommas Jakarta", "2 ", "6281200000002", "@kommas_jakarta", "Members in the capital meet every month."),
                texts(detail.window.decorView, R.id.community_detail_title, R.id.community_detail_countmember,
                        R.id.community_detail_whatsapp, R.id.community_detail_telegram, R.id.community_detail_content))
        // The strip lists members in the order the server returns them. A click on the second row
        // opens its detail with idMember 2.
        assertEquals(listOf("Budi Santoso", "Sari Dewi"), texts(strip, R.id.recycle_view_grid_text))
        items(strip)[1].performClick()
        assertEquals(listOf("MemberDetailActivity", "2"), opened(detail, "idMember"))
        // The members button passes on both the community id and the community name.
        detail.findViewById<View>(R.id.community_detail_member).performClick()
        assertEquals(listOf("MemberActivity", "2", "Kommas Jakarta"), opened(detail, "idcommunity", "nameCommunity"))
    }

    @Test
    fun membersShowInAGridOrAList() = withBackend {
        loginAs("budi@kommas.example", "budi123")
        val members = start(MemberActivity::class.java, "idcommunity" to "2", "nameCommunity" to "Kommas Jakarta")
        val grid = members.findViewById<RecyclerView>(R.id.activity_member_grid_recycler_view)
        val list = members.findViewById<RecyclerView>(R.id.activity_member_list_recycler_view)
        // The grid is shown first. The list button hides it and shows the list, and the grid
        // button reverses that.
        waitFor("the member grid") { grid.adapter != null }
        assertEquals(listOf("Budi Santoso", "Sari Dewi"), texts(grid, R.id.member_grid_view_text))
        members.findViewById<View>(R.id.button_member_list).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(grid.visibility, list.visibility))
        assertEquals(listOf("Budi Santoso", "Sari Dewi"), texts(list, R.id.member_list_view_text))
        items(list)[1].performClick()
        assertEquals(listOf("MemberDetailActivity", "2"), opened(members, "idMember"))
        members.findViewById<View>(R.id.button_member_grid).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(grid.visibility, list.visibility))
        // The create button starts the invite screen; only the class name is checked.
        members.findViewById<View>(R.id.fab_member_create).performClick()
        assertEquals(listOf("InviteMemberActivity"), opened(members))
    }

    @Test
    fun memberDetailShowsTheMemberAndStepsThroughTheirCommunities() = withBackend {
        loginAs("budi@kommas.example", "budi123")
        val member = start(MemberDetailActivity::class.java, "idMember" to "2")
        val strip = member.findViewById<RecyclerView>(R.id.community_horizontal_recycler_view)
        waitFor("the member's communities") { strip.adapter != null }
        assertEquals(listOf("Sari Dewi", "6281234567802", "sari@kommas.example", "Jl. Kemang Raya 5  Jakarta Selatan DKI Jakarta",
                "Teacher", "SMA Negeri 8", "0218296201"), texts(member.window.decorView, R.id.member_detail_fullname,
                R.id.member_detail_mobile_phone, R.id.member_detail_email, R.id.member_detail_address, R.id.member_detail_profession,
                R.id.member_detail_option, R.id.member_detail_work_phone))
        assertEquals(listOf("Kommas Jakarta", "Relawan Surabaya"), texts(strip, R.id.recycle_view_grid_text))

        // Tapping the first community opens a dialog that steps through the member's communities.
        items(strip)[0].performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val (left, right) = listOf(R.id.dialog_community_preview, R.id.dialog_community_next).map { dialog.findViewById<ImageView>(it) }
        fun shown() = texts(dialog, R.id.dialog_community_username, R.id.dialog_community_member) +
                listOf(left, right).map { shadowOf(it.drawable).createdFromResId }
        // At the first of the two communities the left arrow is off and the right is on. A right
        // tap shows the second with the arrows swapped, and a left tap returns to the first.
        val first = listOf("Kommas Jakarta", "2", R.drawable.ic_chevron_left_off, R.drawable.ic_chevron_right_on)
        assertEquals(first, shown())
        right.performClick()
        assertEquals(listOf("Relawan Surabaya", "1", R.drawable.ic_chevron_left_on, R.drawable.ic_chevron_right_off), shown())
        left.performClick()
        assertEquals(first, shown())

        // An unknown member id ends in the not-found toast.
        start(MemberDetailActivity::class.java, "idMember" to "999")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Data tidak ditemukan!" }
    }

    @Test
    fun inviteChecksTheFormAndSendsTheInvitation() = withBackend { backend ->
        val dashboard = loginAs("budi@kommas.example", "budi123")
        val stored = KommasDatabaseModule.readableDatabase!!
        // The invitation community table must hold two rows before the invite screen opens, since
        // its tiles come from them.
        waitFor("the community table") { stored.rawQuery("SELECT * FROM communityinvitation", null).use { it.count == 2 } }
        shadowOf(dashboard).clickMenuItem(R.id.invite_member_dashboard)
        val invite = launch(nextStarted(dashboard))
        val (name, email, phone) = listOf(R.id.invite_member_name, R.id.invite_member_email, R.id.invite_member_phone)
                .map { invite.findViewById<EditText>(it) }
        val grid = invite.findViewById<RecyclerView>(R.id.invite_member_community)
        val tiles = items(grid)
        assertEquals(listOf("Alumni Bandung", "Kommas Jakarta"), tiles.flatMap { texts(it, R.id.component_grid_view_text) })
        // Taps send and returns the newest toast, so each call shows the first check that still
        // fails.
        fun message() = invite.findViewById<View>(R.id.invite_member_button_send).performClick().let { ShadowToast.getTextOfLatestToast() }

        assertEquals("Nama wajib diisi", message())
        name.setText("Dewi Lestari")
        assertEquals("Email atau nomor HP wajib diisi", message())
        email.setText("dewi@")
        assertEquals("Format email tidak benar", message())
        email.setText("")
        // Focusing the empty phone field fills in the 62 prefix.
        phone.requestFocus()
        assertEquals("62", phone.text.toString())
        // Neither the bare prefix nor 62812 is accepted as a number.
        assertEquals("Nomor HP tidak benar", message())
        phone.append("812")
        assertEquals("Nomor HP tidak benar", message())
        phone.append("3456789")
        // Leaving the field and coming back keeps the number.
        name.requestFocus()
        phone.requestFocus()
        assertEquals("628123456789", phone.text.toString())
        assertEquals("Komunitas wajib diisi", message())
        // A second tap on a community takes it back.
        tiles[0].performClick()
        tiles[0].performClick()
        assertEquals("Komunitas wajib diisi", message())
        tiles[1].performClick()
        // An unpicked cell that a scroll reuses for the picked community shows it picked.
        assertEquals(R.drawable.border_invitation_code_oval_active, recycled(grid, 0, 1, R.id.component_grid_view_community_layout))
        // Tile 1 was picked before tile 0, which gives the order 2 then 1 in the sent communities.
        tiles[0].performClick()
        message()
        waitFor("the invitation") { ShadowToast.getTextOfLatestToast() == "Undang anggota berhasil" }
        // The invitation read is the one at index 1 of the backend's list. Its invitedBy is the
        // logged-in user's id 1.
        val sent = backend.invitations().getJSONObject(1)
        assertEquals(listOf("Dewi Lestari", "628123456789", "1", "[\"2\",\"1\"]"), listOf(sent.getString("fullName"),
                sent.getString("mobilePhone"), sent.getString("invitedBy"), sent.getJSONArray("communities").toString()))
        // After a successful send, the form's three fields are emptied.
        assertEquals(listOf("", "", ""), listOf(name, email, phone).map { it.text.toString() })
    }
}
