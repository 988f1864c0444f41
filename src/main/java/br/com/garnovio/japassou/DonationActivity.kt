/*
 * Runs a donation screen on top of in-app billing. It creates a fresh billing helper on the shared
 * app object, starts setup, and then queries inventory for the app's valid product IDs. It turns
 * the result into products, splits them into three horizontal lists, and starts a purchase when an
 * item is clicked. Each step continues in the next callback on this activity: setup, then
 * inventory, then purchase, then consume. The purchase result comes back through onActivityResult,
 * which must hand it to the helper, and onDestroy disposes the helper only when setup did not
 * fail.
 */
package br.com.garnovio.japassou

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.LinearLayoutManager

import br.com.garnovio.japassou.adapters.ProductsAdapter
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.extensions.asString
import br.com.garnovio.japassou.extensions.hide
import br.com.garnovio.japassou.extensions.show
import br.com.garnovio.japassou.models.Product
import br.com.garnovio.japassou.util.iab.IabHelper
import br.com.garnovio.japassou.util.iab.IabResult
import br.com.garnovio.japassou.util.iab.Inventory
import br.com.garnovio.japassou.util.iab.Purchase

import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator

import kotlinx.android.synthetic.main.activity_donation.*

import pyxis.uzuki.live.richutilskt.utils.RichUtils

class DonationActivity : AppParentCompatActivity(), IabHelper.OnIabSetupFinishedListener,
    IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
    IabHelper.OnConsumeFinishedListener {

    var comumAdapter: ProductsAdapter? = null
    var executivoAdapter: ProductsAdapter? = null
    /**
     * Set only when setup reports failure, so onDestroy skips dispose for a helper that never
     * finished setup.
     */
    var iabSetupFailure = false;
    var seletivoAdapter: ProductsAdapter? = null
    /**
     * Filled from app.validProducts in onIabSetupFinished and passed as the SKU list for the
     * inventory query.
     */
    var productIDs: MutableList<String> = ArrayList()
    /**
     * Holds the last product passed to buyListener.
     */
    var product = Product()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donation)

        setupToolbar(
            title = R.string.app_title.asString(),
            subtitle = "<i>DOAÇÕES</i>",
            icon = R.drawable.ic_donate_white_24dp
        )

        progressShow("Obtendo itens, aguarde...")
        iabSetupFailure = false;
        // A new helper replaces any earlier one on the app object, so every later billing call in
        // this activity uses the one started here.
        app.iabhelper = IabHelper(app, app.base64EncodedPublicKey)
        app.iabhelper.startSetup(this)

        initViews()
    }

    override fun onDestroy() {
        // The flag is reset in onCreate, so it only reflects the setup started by this instance.
        if (!iabSetupFailure) {
            app.iabhelper.dispose()
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass on the activity result to the helper for handling
        if (!app.iabhelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun initViews() {
        // The three lists get the same setup and stay empty until onQueryInventoryFinished gives
        // them adapters.
        donation_product_list_comum.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        donation_product_list_comum.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_right)
        donation_product_list_comum.setHasFixedSize(true)

        donation_product_list_executivo.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        donation_product_list_executivo.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_right)
        donation_product_list_executivo.setHasFixedSize(true)

        donation_product_list_seletivo.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        donation_product_list_seletivo.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_right)
        donation_product_list_seletivo.setHasFixedSize(true)

        // Copies whatever text the donation_pix view shows to the clipboard.
        donation_pix.setOnClickListener {
            val chavepix = donation_pix.text
            RichUtils.copyText(this, chavepix)
            toastyShow("n", "Chave copiada.")
        }
    }

    private fun buyListener(p: Product) {
        product = p
        // Clears the helper's in-progress marker first, so a new purchase flow can start even if
        // an earlier async call still counts as running.
        app.iabhelper.flagEndAsync()
        // Request code 1002 is what handleActivityResult matches in onActivityResult, and the
        // token is made unique per click from the current time.
        app.iabhelper.launchPurchaseFlow(
            this,
            p.sku,
            1002,
            this, "token-" + System.currentTimeMillis()
        )
    }

    override fun onIabSetupFinished(result: IabResult?) {
        if (result == null) return
        // On failure the message is shown for 4000 ms and the activity then finishes, so the
        // product lists are never filled.
        if (result.isFailure) {
            iabSetupFailure = true;
            toastyShow(
                "e",
                "Problemas com o sistema de pagamento. Tente mais tarde.",
                4000
            ) {
                finish()
            }
            progressHide()
            return
        }
        try {
            for (item in app.validProducts) {
                productIDs.add(item);
            }
            // The true flag asks for product details as well as purchases; the result arrives in
            // onQueryInventoryFinished.
            app.iabhelper.queryInventoryAsync(true, productIDs, this)
        } catch (ex: Exception) {
            // An exception while starting the query is sent to crash reporting, and the screen
            // closes after the warning.
            App.invoke().crashlytics.recordException(ex)
            toastyShow(
                "w",
                "Ops, problemas ao finalizar a compra, tente mais tarde."
            ) {
                finish()
            }
        }
    }

    override fun onQueryInventoryFinished(result: IabResult?, inv: Inventory?) {
        if (result == null) return
        if (result.isFailure) {
            toastyShow("e", "Não consegui obter os produtos, tente mais tarde.")
            progressHide()
            return
        }
        if (inv == null) return
        // Cleared first, so a repeated query rebuilds the list instead of adding to it.
        app.products.clear()
        try {
            for (item in app.validProducts) {
                // The price keeps only its digits and is divided by 100, so "R$ 5,99" becomes
                // "599" and then 5.99.
                app.products.add(
                    Product(
                        inv.getSkuDetails(item).sku,
                        inv.getSkuDetails(item).title.replace(" (JáPassou? METROPOLITANO POA)", ""),
                        inv.getSkuDetails(item).type,
                        inv.getSkuDetails(item).price.replace("[^\\d]".toRegex(), "").toDouble() / 100,
                        inv.getSkuDetails(item).description,
                        inv.hasPurchase(item)
                    )
                )
            }
            // Grouping uses a case-insensitive match on the title. A title with two of the words
            // shows up in both lists, and one with none of them appears in no list.
            val comum: MutableList<Product> =
                app.products.filter { p -> p.title.matches("(?i).*comum.*".toRegex()) }
                    .toMutableList()
            val executivo: MutableList<Product> =
                app.products.filter { p -> p.title.matches("(?i).*executivo.*".toRegex()) }
                    .toMutableList()
            val seletivo: MutableList<Product> =
                app.products.filter { p -> p.title.matches("(?i).*seletivo.*".toRegex()) }
                    .toMutableList()

            // Each adapter sends a clicked product to buyListener, so all three lists start
            // purchases the same way.
            comumAdapter = ProductsAdapter(comum) { p: Product -> buyListener(p) }
            donation_product_list_comum.adapter = comumAdapter
            donation_product_list_comum.scheduleLayoutAnimation()

            executivoAdapter = ProductsAdapter(executivo) { p: Product -> buyListener(p) }
            donation_product_list_executivo.adapter = executivoAdapter
            donation_product_list_executivo.scheduleLayoutAnimation()

            seletivoAdapter = ProductsAdapter(seletivo) { p: Product -> buyListener(p) }
            donation_product_list_seletivo.adapter = seletivoAdapter
            donation_product_list_seletivo.scheduleLayoutAnimation()

            progressHide()
        } catch (ex: Exception) {
            toastyShow("e", "Não consegui obter os produtos, tente mais tarde.")
            progressHide()
        }
    }

    override fun onIabPurchaseFinished(result: IabResult?, purchase: Purchase?) {
        // Progress is hidden before the null check, so it also goes away when the callback carries
        // no result.
        progressHide()

        if (result == null) return
        if (result.isFailure) {
            toastyShow(
                "e",
                "Não foi possível realizar a doação, motivo: "
                        + result.message
            , 4000)
            return
        }

        // The purchase is consumed at once, which lets the same item be donated again; the outcome
        // is reported in onConsumeFinished.
        app.iabhelper.consumeAsync(purchase, this)

        donation_thanks.show()
        ViewAnimator.animate(donation_thanks_thumb)
            .onStart(object : AnimationListener.Start {
                override fun onStart() {
                    donation_thanks_thumb.show()
                }
            })
            .onStop(object : AnimationListener.Stop {
                override fun onStop() {
                    // The thanks overlay is hidden 1600 ms after the 1800 ms tada animation ends,
                    // so it stays up for about 3.4 s in all.
                    Handler().postDelayed(
                        {
                            donation_thanks.hide()
                        }, 1600
                    )
                }
            })
            .tada()
            .duration(1800)
            .start()

        // Shuffling 30..40 and taking the last element picks a random whole number from 30 to 40
        // inclusive.
        app.settings.donateDays = (30..40).shuffled().last()
    }

    override fun onConsumeFinished(purchase: Purchase?, result: IabResult?) {
        progressHide()
        // A null result is treated as success and shows no message.
        if (result != null && result.isFailure) {
            toastyShow("e", "Problema na liberação para nova doação.")
        }
    }
}
