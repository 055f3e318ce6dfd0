/*
 * Lists the user's orders in pages of ten and loads the next page whenever the list is scrolled to
 * its last row. Each resume clears the list, and an empty list passes the end-of-list test (0 + 0
 * == 0), so the next scroll callback asks for the first page again. The one exception is when the
 * user just left the login screen without logging in; then this screen closes. Tapping an accepted
 * or picked-up order opens navigation; any other order opens its detail screen.
 */
package space.cymeria.cab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import space.cymeria.cab.AppConf;
import space.cymeria.cab.adapter.MyOrdersAdapter;
import space.cymeria.cab.model.OrderManager;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.OrderItem;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CStaticMapManager;
import space.cymeria.clib.common.UICallback;

/**
 * 简介: Activity of process list of orders.
 */
public class MyOrdersActivity extends AppBaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

    private ListView lvOrder = null;
    private MyOrdersAdapter lvOrderAdapter = null;
    private static final int ORDER_PER_PAGE = 10;

    // process list scroll
    private boolean lvScrollable = true;
    private boolean lvScrolling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // close when the login screen was left without logging in
        if (CStaticMapManager.getOnce(LoginActivity.LASTISLOGIN) != null && CStaticMapManager.getOnce(LoginActivity.LOGGEDIN) == null){
            finish();
        }else {
            // Resetting the flag and clearing the adapter restarts paging from offset 0 on every
            // resume.
            lvScrollable = true;
            if (lvOrderAdapter != null) {
                lvOrderAdapter.clear();
                lvOrderAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first 0, visible 10 and total 10 means the last row is visible, so the next
        // page starts at offset 10.
        if (firstVisibleItem + visibleItemCount == totalItemCount && lvScrollable && !lvScrolling){
            // another page.
            forMoreData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Order order = lvOrderAdapter.getItem(position).getOrder();

        Intent intent = new Intent();
        switch (order.getState()) {
            case Order.ORDER_STATE_ACCEPTED:
            case Order.ORDER_STATE_PICKEDUP: {
                intent.setClass(this, NavigationActivity.class);
                intent.putExtra("order", order);
                break;
            }
            default: {
                intent.setClass(this, OrderDetailActivity.class);
                intent.putExtra("order", order);
                break;
            }
        }
        startActivity(intent);
    }

    private void initViews(){
        lvOrder = (ListView)findViewById(R.id.lv_order);
        lvOrderAdapter = new MyOrdersAdapter(this);
        lvOrder.setAdapter(lvOrderAdapter);
        initViewEvents();
    }

    private void initViewEvents(){
        lvOrder.setOnScrollListener(this);
        lvOrder.setOnItemClickListener(this);
    }

    private void forMoreData(){
        lvScrolling = true;
        // The adapter's current count is used as the offset, so each page continues from whatever
        // is already loaded.
        OrderManager.getManager().get(this, lvOrderAdapter.getCount(), ORDER_PER_PAGE, AppConf.isDriver, new UICallback<ArrayList<OrderItem>>() {
            @Override
            public void onFinished(ArrayList<OrderItem> orders) {
                lvOrderAdapter.addAll(orders);
                lvOrderAdapter.notifyDataSetChanged();
                // A null list or a short page, such as 7 of 10, marks the end and stops further
                // requests until the next resume.
                if (orders == null || orders.size() < ORDER_PER_PAGE)
                    lvScrollable = false;
                lvScrolling = false;
            }

            @Override
            public void onException(Exception e) {
                processException(e);
                // A failure also stops paging until the next resume instead of retrying on every
                // scroll.
                lvScrollable = false;
                lvScrolling = false;
            }
        });
    }
}
