/*
 * Adds a swipe-to-reveal action button to conversation rows in a RecyclerView through
 * ItemTouchHelper. While no button shows, onChildDraw installs a chain of RecyclerView touch
 * listeners. setTouchListener decides on release whether the row passed buttonWidth, and
 * setTouchDownListener waits for the next gesture. setTouchUpListener, on the following release,
 * resets the row and reports "archive" or "complete" depending on the user type. swipeBack,
 * buttonShowedState and currentItemViewHolder are shared by these listeners. The owner must call
 * onDraw(Canvas) to paint the button and removeAllButtons to dismiss it.
 */
package com.zenmevel.epraise.util;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.R;
import com.zenmevel.epraise.adapters.ConversationsAdapter;
import com.zenmevel.epraise.model.Conversation;

public class SwipeController extends ItemTouchHelper.Callback {
    enum ButtonsState {
        GONE,
        RIGHT_VISIBLE
    }

    public ButtonsState buttonShowedState = ButtonsState.GONE;

    /**
     * Set on finger release so convertToAbsoluteDirection reports no direction, which keeps
     * ItemTouchHelper from finishing the swipe.
     */
    private boolean swipeBack = false;
    /**
     * drawButtons sets this and archiveButton to the same rectangle, so which action fires depends
     * only on the user type.
     */
    private RectF completeButton = null;
    private RectF archiveButton = null;
    private RecyclerView.ViewHolder currentItemViewHolder = null;
    private int buttonWidth = 0;
    private SwipeControllerActions buttonsActions = null;

    /**
     * Percentage of the RecyclerView's width used as the button width.
     */
    private final int revealPercentThreshold;

    public SwipeController(SwipeControllerActions buttonsActions, int revealPercentThreshold) {
        this.buttonsActions = buttonsActions;
        this.revealPercentThreshold = revealPercentThreshold;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returning false rejects every drag-to-reorder move.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Left swipe only, with no drag directions.
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    /**
     * Closes a shown button by dispatching a synthetic down then up, 100 px past the list's
     * getX/getY. The listener chain treats this pair as the closing tap. Nothing happens when no
     * button is showing.
     */
    public void removeAllButtons(RecyclerView recyclerView) {
        if (recyclerView != null && buttonShowedState != ButtonsState.GONE) {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, recyclerView.getX() + 100, recyclerView.getY() + 100, 0));
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, recyclerView.getX() + 100, recyclerView.getY() + 100, 0));
        }
    }

    /**
     * While swipeBack is set this returns 0, so the release counts as having no swipe direction
     * and the row is not swiped away. swipeBack stays set only while a button remains visible.
     */
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        if (swipeBack) {
            swipeBack = buttonShowedState != ButtonsState.GONE;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    /**
     * The conversation for the row drawn last; drawButtons uses it to pick the label and colour.
     */
    private Conversation conversation;

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Integer division runs before the multiply. Example: width 1080 with threshold 25 gives
        // 1080/100 = 10, times 25 = 250 px, not 270.
        buttonWidth = recyclerView.getMeasuredWidth() / 100 * revealPercentThreshold;

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            if (buttonShowedState != ButtonsState.GONE) {
                // Keeps an open row pushed at least one button width left. With buttonWidth 250 a
                // dX of -50 becomes -250.
                if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) dX = Math.min(dX, -buttonWidth);
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            } else {
                setTouchListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        // With no button showing, the default drawing applies to every action state, swiping or
        // not.
        if (buttonShowedState == ButtonsState.GONE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
        currentItemViewHolder = viewHolder;

        // Assumes the adapter is a ConversationsAdapter; any other adapter throws
        // ClassCastException here.
        ConversationsAdapter conversationsAdapter = (ConversationsAdapter) recyclerView.getAdapter();
        this.conversation = conversationsAdapter.getConversationAt(currentItemViewHolder.getAdapterPosition());
    }

    /**
     * Reinstalled on each onChildDraw while no button shows, so the listener always sees the
     * latest dX.
     */
    private void setTouchListener(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                swipeBack = motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP;
                if (swipeBack) {
                    // Example: with buttonWidth 250, releasing at dX -300 reveals the button,
                    // while releasing at -200 leaves the state GONE and the row returns.
                    if (dX < -buttonWidth) {
                        buttonShowedState = ButtonsState.RIGHT_VISIBLE;
                    }

                    if (buttonShowedState != ButtonsState.GONE) {
                        setTouchDownListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        // Row clicks are disabled until the closing tap is handled by
                        // setTouchUpListener.
                        setItemsClickable(recyclerView, false);
                    }
                }
                return false;
            }
        });
    }

    private void setTouchDownListener(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any down, up or move event advances the chain to the up listener.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    setTouchUpListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
                return false;
            }
        });
    }

    private void setTouchUpListener(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Redraws the row at dX 0 to slide it back closed.
                    SwipeController.super.onChildDraw(c, recyclerView, viewHolder, 0F, dY, actionState, isCurrentlyActive);
                    // A no-op listener ends the chain until the next swipe installs
                    // setTouchListener again.
                    recyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return false;
                        }
                    });

                    setItemsClickable(recyclerView, true);
                    swipeBack = false;

                    if (buttonsActions != null) {
                        // Only taps whose coordinates fall inside the drawn button act.
                        // Non-teachers get "archive" and teachers get "complete".
                        if (archiveButton != null && archiveButton.contains(motionEvent.getX(), motionEvent.getY()) && !EpraiseApp.user.type.equals("teacher")) {
                            if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
                                buttonsActions.onRightClicked(viewHolder.getAdapterPosition(), "archive");
                            }
                        }
                        if (completeButton != null && completeButton.contains(motionEvent.getX(), motionEvent.getY()) && EpraiseApp.user.type.equals("teacher")) {
                            if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
                                buttonsActions.onRightClicked(viewHolder.getAdapterPosition(), "complete");
                            }
                        }
                    }
                    // Reset after every release, whether or not the tap hit the button.
                    buttonShowedState = ButtonsState.GONE;
                    currentItemViewHolder = null;
                }
                return false;
            }
        });
    }

    private void setItemsClickable(RecyclerView recyclerView, boolean isClickable) {
        for (int i = 0; i < recyclerView.getChildCount(); ++i) {
            recyclerView.getChildAt(i).setClickable(isClickable);
        }
    }

    /**
     * Draws a right-aligned button, 8 dp narrower than buttonWidth and as tall as the row.
     */
    private void drawButtons(Canvas c, RecyclerView.ViewHolder viewHolder) {
        float buttonWidthWithoutPadding = buttonWidth - Util.dpToPx(8);
        float corners = Util.dpToPx(2);

        View itemView = viewHolder.itemView;
        Paint p = new Paint();

        RectF rightButton = new RectF(itemView.getRight() - buttonWidthWithoutPadding, itemView.getTop(), itemView.getRight(), itemView.getBottom());

        // Non-teachers see an archive toggle and teachers a complete toggle. A positive archived
        // or completed value shows "Mark active" instead.
        if (conversation != null) {

            if (!EpraiseApp.user.type.equals("teacher")) {
                if (conversation.archived > 0) {
                    p.setColor(itemView.getContext().getResources().getColor(R.color.color_green));
                    c.drawRoundRect(rightButton, corners, corners, p);
                    drawText("Mark active", c, rightButton, p);
                } else {
                    p.setColor(itemView.getContext().getResources().getColor(R.color.color_blue));
                    c.drawRoundRect(rightButton, corners, corners, p);
                    drawText("Mark archived", c, rightButton, p);
                }
            } else {
                if (conversation.completed > 0) {
                    p.setColor(itemView.getContext().getResources().getColor(R.color.color_green));
                    c.drawRoundRect(rightButton, corners, corners, p);
                    drawText("Mark active", c, rightButton, p);
                } else {
                    p.setColor(itemView.getContext().getResources().getColor(R.color.color_conversation_complete));
                    c.drawRoundRect(rightButton, corners, corners, p);
                    drawText("Mark complete", c, rightButton, p);
                }
            }
        }

        // Hit areas exist only while the button is visible, so taps at other times match nothing.
        completeButton = null;
        if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
            completeButton = rightButton;
        }

        archiveButton = null;
        if (buttonShowedState == ButtonsState.RIGHT_VISIBLE) {
            archiveButton = rightButton;
        }
    }

    /**
     * Centres the text horizontally by its measured width. Placing the baseline half the text size
     * below the centre approximately centres it vertically. The paint colour is set to white only
     * after the button fill is drawn.
     */
    private void drawText(String text, Canvas c, RectF button, Paint p) {
        float textSize = Util.dpToPx(14);
        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        p.setTextSize(textSize);

        float textWidth = p.measureText(text);
        c.drawText(text, button.centerX() - (textWidth / 2), button.centerY() + (textSize / 2), p);
    }

    /**
     * Must be called by the owner on each draw pass; nothing is drawn until onChildDraw has
     * recorded a row.
     */
    public void onDraw(Canvas c) {
        if (currentItemViewHolder != null) {
            drawButtons(c, currentItemViewHolder);
        }
    }
}
