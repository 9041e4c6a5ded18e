/*
 * Hosts a tab pager of VisitListFragment pages and a button that opens the visit request screen
 * only while the stored user's authorization is still valid. initViews builds the "all" and
 * "interviewed" pages, plus a company page for MANAGE or FRONT roles. The inner adapter reads the
 * shared fragments and titles lists, so both must keep the same order and length. BaseFragment
 * hooks are passed on to the child pages: onFragmentInit clears their visible hints,
 * onFragmentLoad asks each to reload, and applyVisibleHint marks the current page visible, which
 * makes it load.
 */
package com.miriren.visitor.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.activity.VisitRequestActivity;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.MyViewPager;
import com.miriren.visitor.views.PagerSlidingTabStrip;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;

import java.text.ParseException;
import java.util.ArrayList;

public class VisitFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Assigned in initViews and also held in fragments.
     */
    public VisitListFragment allFragment,interviewedFragment;
    /**
     * Stays null unless the user's role is MANAGE or FRONT when initViews runs.
     */
    public VisitListFragment companyFragment;
    UserService userService;
    /**
     * Cached so that onCreateView hands back the same view tree, with its pages, when the
     * fragment's view is recreated.
     */
    private View rootView;

    // 将fragment添加到viewPager中
    private ArrayList<BaseFragment> fragments = new ArrayList<>();
    /**
     * Parallel to fragments: titles.get(i) is the tab label of fragments.get(i).
     */
    private ArrayList<String> titles;

    private PagerSlidingTabStrip tabStrip;
    private MyViewPager viewPager;
    private ContactPagerAdapter adapter;

    /**
     * Shared instance handed out by getInstance.
     */
    private static VisitFragment instance;

    /**
     * After this, the next getInstance builds a new fragment. Callers that kept the old reference
     * still hold it.
     */
    public static void clearInstance(){
        if (instance != null){
            instance = null;
        }
    }

    /**
     * Creates the fragment on the first call and returns that same object until clearInstance is
     * called.
     */
    public static VisitFragment getInstance(){
        if (instance == null){
            instance = new VisitFragment();
        }
        return instance;
    }

    /**
     * Sets every child page's visible flag to false, so no page counts as visible until
     * applyVisibleHint marks the current one.
     */
    @Override
    public void onFragmentInit() {
        if (fragments != null){
            for (int i =0;i< fragments.size();i++){
                if (fragments.get(i) != null) {
                    fragments.get(i).setUserVisibleHint(false);
                }
            }
        }
    }

    @Override
    public void onFragmentRefresh() {
        applyVisibleHint();
    }

    /**
     * Each child reloads page 1 if its list view exists, or else flags itself to reload the next
     * time it becomes visible.
     */
    @Override
    public void onFragmentLoad() {
        if (fragments != null){
            for (int i =0;i< fragments.size();i++){
                if (fragments.get(i) != null) {
                    fragments.get(i).onFragmentLoad();
                }
            }
        }
    }

    /**
     * viewPager and adapter are only set by initViews, so this does nothing before the view is
     * built. Afterwards, the page at the pager's current index gets a true hint, and
     * VisitListFragment answers by reloading when its list is empty, flagged, or more than 60
     * seconds old.
     */
    public void applyVisibleHint(){
        if (viewPager != null && adapter != null && fragments != null) {
            fragments.get(viewPager.getCurrentItem()).setUserVisibleHint(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Drops the tap when AppUtils.isFastClick reports it as a repeat.
        if (AppUtils.isFastClick())
            return;
        switch (v.getId()) {
            case R.id.ib_visit:
                UserInfo userInfo = UserSession.getInstance().getUserInfo();
                // All three tests must pass: isAuth is "T", a validity date is present, and the
                // parsed date is not before the current time (a date equal to now still passes).
                try {
                    // 判断是否认证有效
                    if ("T".equals(userInfo.getIsAuth()) && !TextUtils.isEmpty(userInfo.getValidityDate())
                            && (AppUtils.parseDate(userInfo.getValidityDate()) >= AppUtils.getCurrentTime())) {
                        startActivity(new Intent(getActivity(), VisitRequestActivity.class));
                    } else {
                        // 未认证状态
                        userInfo.setIsAuth("F");
                        // The session now records the user as unauthorized, including a user who
                        // was "T" but whose date has expired.
                        UserSession.getInstance().saveUserInfo(userInfo);
                        ((MainActivity)getActivity()).showConfirmDialog();
                    }
                } catch (ParseException e) {
                    // A date that cannot be parsed only shows a toast; the stored user info is
                    // left unchanged.
                    ToastUtils.show(getString(R.string.get_server_date_time) + ":" + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the host activity to be an RxAppCompatActivity; otherwise it throws
        // ClassCastException.
        userService = new UserService(this, (RxAppCompatActivity) getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An Android View can have only one parent, so the cached view is detached from its old
        // container before it is returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            applyVisibleHint();
        } else {
            rootView = inflater.inflate(R.layout.fragment_visit, container, false);
            initViews(rootView,inflater);
            applyVisibleHint();
        }
        return rootView;
    }


    /**
     * Tab order is all, visited, then my company, with each page's "type" argument set to match.
     */
    private void initViews(View rootView,LayoutInflater layoutInflater) {
        rootView.findViewById(R.id.ib_visit).setOnClickListener(this);
        titles = new ArrayList<>();
        titles.add(getString(R.string.allVisit));
        titles.add(getString(R.string.visited));

        tabStrip = rootView.findViewById(R.id.news_tabs);
        viewPager = rootView.findViewById(R.id.news_pager);

        allFragment = VisitListFragment.newInstance();
        Bundle allArgs = new Bundle();
        allArgs.putInt("type",AppConstants.TYPE_ALL);
        allFragment.setArguments(allArgs);
        interviewedFragment = VisitListFragment.newInstance();
        Bundle interviewedArgs = new Bundle();
        interviewedArgs.putInt("type",AppConstants.TYPE_INTERVIEWED);
        interviewedFragment.setArguments(interviewedArgs);
        fragments.add(allFragment);
        fragments.add(interviewedFragment);

        // The company tab depends on the role at the moment the view is first built; a later role
        // change does not add or remove it, because the view is cached.
        if (AppConstants.UserRole.MANAGE.equals(UserSession.getInstance().getUserInfo().getRole()) || AppConstants.UserRole.FRONT.equals(UserSession.getInstance().getUserInfo().getRole())) {
            titles.add(getString(R.string.myCompany));
            companyFragment = VisitListFragment.newInstance();
            Bundle companyArgs = new Bundle();
            companyArgs.putInt("type",AppConstants.TYPE_COMPANY);
            companyFragment.setArguments(companyArgs);
            fragments.add(companyFragment);
        }

        // The adapter uses the activity's FragmentManager, not this fragment's child manager.
        adapter = new ContactPagerAdapter(getActivity().getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setFocusable(false);
        // Called after setAdapter so the tab strip can read the page count and titles from the
        // adapter.
        tabStrip.setViewPager(viewPager);
        // The limit equals the page count (2 or 3), so every page stays alive while the user
        // swipes.
        viewPager.setOffscreenPageLimit(fragments.size());
    }

    @Override
    public void onResponse(String result, String method) {

    }

    @Override
    public void onError(ApiException e) {

    }

    /**
     * Returns the pre-built fragments from the shared list instead of creating new ones.
     */
    public class ContactPagerAdapter extends FragmentStatePagerAdapter {

        public ContactPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged treat all pages as changed and
            // rebuild them.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }
}
