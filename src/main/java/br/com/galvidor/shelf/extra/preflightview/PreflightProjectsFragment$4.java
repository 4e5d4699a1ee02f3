package br.com.galvidor.shelf.extra.preflightview;

/**
 * Wraps showProjectView so it can be handed off as a task.
 */
class PreflightProjectsFragment$4 implements Runnable {

final PreflightProjectsFragment this$0;

               PreflightProjectsFragment$4(PreflightProjectsFragment this$0) {
               this.this$0 = this$0;
               }

               @Override
               public void run()
               {
               this$0.showProjectView();
               }
               }
