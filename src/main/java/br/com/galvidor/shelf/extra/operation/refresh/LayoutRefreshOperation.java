/*
 * Refreshes a layout, but first ensures every card template under its cardTemplates link exists
 * and is loaded. Each descriptor becomes a persisted CardTemplate, and shell templates are
 * refreshed on the background executor. The calling thread waits on a latch and then rethrows any
 * failure recorded by those tasks, which stops the layout from being applied.
 */
package br.com.galvidor.shelf.extra.operation.refresh;

import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.vo.CardTemplateDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LayoutDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class LayoutRefreshOperation extends EntityRefreshOperation
{
    @Inject
    EntityFactory       _entityFactory;
    @Inject
    BackgroundExecutor  _executor;

    /**
     * Written by background refresh tasks and checked after the latch wait; when several tasks
     * fail, the last write wins.
     */
    private Exception _exception;
    private final Layout _layout;

    public LayoutRefreshOperation(Layout layout)
    {
        super(layout);
        _layout = layout;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        LayoutDescriptor layoutDescriptor = (LayoutDescriptor)newDesc;
        // A layout without a cardTemplates link has nothing to preload and is applied as is.
        LinkDescriptor link = layoutDescriptor.links.get("cardTemplates");
        if (link == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>)link.otherData.get("cardTemplates");
        CardTemplate cardTemplate;
        // One count per descriptor. Loaded templates count down at once, and shells count down
        // when their task ends, whatever the outcome. The wait therefore ends only after every
        // template is handled; an empty list gives a zero count, and await returns immediately.
        final CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());

        for (CardTemplateDescriptor templateDescriptor : cardTemplateDescriptors) {
            cardTemplate = _entityFactory.getOrCreateCardTemplate(templateDescriptor);
            cardTemplate.persist();
            if (cardTemplate.isShell()) {
                _executor.execute(refreshCardTemplate(cardTemplate, latch));

            } else {
                latch.countDown();
            }
        }

        latch.await();
        if (_exception != null) {
            throw _exception;
        }
    }

    private Runnable refreshCardTemplate(final CardTemplate cardTemplate,
            final CountDownLatch latch)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Blocks this executor thread until the template's own refresh finishes; any
                    // final state other than COMPLETED is recorded as a failure.
                    EntityRefreshOperation refreshOperation = cardTemplate.refresh();
                    refreshOperation.waitForCompletion();
                    if (!refreshOperation.getState().equals(OperationState.COMPLETED))
                    {
                        _exception = new Exception("Failed to refresh CardTemplate");
                    }
                }
                catch (InterruptedException e)
                {
                    _exception = new Exception("CardTemplate update was interrupted", e);
                    return;
                }
                catch (OperationException e)
                {
                    _exception = new Exception("CardTemplate update didn't start correctly", e);
                    return;
                }
                finally
                {
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public String getThreadDescription()
    {
        return _layout.toString();
    }
}
