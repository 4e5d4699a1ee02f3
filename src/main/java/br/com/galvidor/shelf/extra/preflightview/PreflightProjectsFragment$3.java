package br.com.galvidor.shelf.extra.preflightview;

import android.support.v7.widget.GridLayoutManager;

/**
 * Publication cards take one grid column, while headers and error rows span the full width. For
 * example, with columns = 3 a header uses 3 spans and three cards share a row.
 */
class PreflightProjectsFragment$3 extends GridLayoutManager.SpanSizeLookup {

final int columns;
final PreflightProjectsFragment this$0;

                   PreflightProjectsFragment$3(PreflightProjectsFragment this$0, int i) {
                   this.this$0 = this$0;

                   columns = i;
                   }

                   @Override
                   public int getSpanSize(int position)
                   {
                   // The type values come from the adapter, so the 1 below must match its
                   // publication type.
                   int type = this$0._projectsAdapter.getItemViewType(position);
                   final int span;
                   switch (type)
                   {
                   case 1: // publication
                   span = 1;
                   break;
                   default: // account rows, error rows
                   span = columns;
                   break;
                   }

                   return span;
                   }
                   }
