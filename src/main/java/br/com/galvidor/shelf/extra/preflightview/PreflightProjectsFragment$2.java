package br.com.galvidor.shelf.extra.preflightview;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh asks the injected PreflightModel to reload the accounts.
 */
class PreflightProjectsFragment$2 implements SwipeRefreshLayout.OnRefreshListener {

final PreflightProjectsFragment this$0;

               PreflightProjectsFragment$2(PreflightProjectsFragment this$0) {
               this.this$0 = this$0;
               }

               @Override
               public void onRefresh()
               {
               this$0._preflightModel.refreshAccounts();
               }
               }
