/*
 * Runs a block-placing puzzle on a 9x9 board. One shared view measures the screen, lays out the
 * cells and a tray of three shapes below them, draws two score boxes, and lets the player drag a
 * shape onto the board. On release the shape snaps to the nearest cell and is checked against
 * filled and off-board cells. If it fits, it is written into the grid and scored, and full rows
 * and columns are cleared in nine timed steps by a worker thread that posts each step to the UI
 * thread. A looper thread then checks whether any remaining shape still fits; board, tray and
 * scores can be saved to and rebuilt from GameData.
 */
package com.ft.game.puzzle.cubicblocks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class GameMainGridView extends View implements Serializable {
    Context context;
    Paint paint;
    /**
     * Current score, raised by drop points and by cleared-line points, drawn in the large top box.
     */
    int score=0;
    /**
     * Shown in the smaller top box; set from outside or from a restored game, and compared with
     * score when the game ends.
     */
    int best_score=0;
    Drawable best_score_rect;
    Drawable score_rect;
    CheckGameOverLooperThread game_over_check_thread;
    int highscore=0;
    /**
     * Board side length in cells, used by the arrays below and by the clearing, scoring and
     * fitting loops.
     */
    int size=9;
    /**
     * Row-major board, grid[row][col]; 0 is an empty cell and any other value is a filled cell
     * whose value picks its colour when drawn.
     */
    private int[][] grid;
    /**
     * Screen rectangle of each board cell, with the same indices as grid.
     */
    private RectF[][] rectangles;
    /**
     * Cell rectangles extended by getGridLength()-1 cells on every side, used only to snap a
     * dropped shape's corner; index [r][c] is board cell (r-(getGridLength()-1),
     * c-(getGridLength()-1)).
     */
    private RectF[][] rectangles_frame;
    private int left_off,top_off,width,gap,corner_radius;
    private int w,h;
    GameShape[] shapes;
    /**
     * Share of the screen width taken by the board, gaps included.
     */
    private double screen_usage_percentage=.85;
    private static GameMainGridView instance=null;
    /**
     * Tray slot picked by the last press, 0 to 2, or -1 when the press hit no shape.
     */
    int touchedShapeIndex=-1;
    /**
     * Offset from the finger to the dragged shape's top-left corner, so the shape keeps its grab
     * point instead of jumping to the finger.
     */
    float _xDelta,_yDelta;
    Paint painter_score;
    Paint painter_best_score;
    private int grid_total_width;
    boolean shouldContinue=false;
    /**
     * Only the first call builds the view, so the context passed then is kept for drawing,
     * Activity casts and game callbacks; later contexts are ignored until killInstance.
     */
    public static synchronized GameMainGridView getInstance(Context context){
        if(instance==null){
            instance=new GameMainGridView(context);
            return instance;
        }else{
            return instance;
        }
    }
    public static synchronized boolean hasInstance(){
        return instance!=null;
    }
    /**
     * Dropping the reference makes the next getInstance build a fresh board and layout, with a new
     * checker thread; the old board's checker thread ends.
     */
    public static synchronized void killInstance(){
        // The handler exists only once the checker thread has started running, so it can still be
        // null here.
        if(instance!=null && instance.game_over_check_thread.mHandler!=null){
            instance.game_over_check_thread.mHandler.getLooper().quit();
        }
        instance=null;
    }
    /**
     * Allocates the 9x9 board, its cell rectangles and the three tray slots before init fills
     * them.
     */
    private GameMainGridView(Context context) {
        super(context);

        grid=new int[size][size];
        rectangles=new RectF[size][size];
        shapes=new GameShape[3];
        painter_score=new Paint();
        painter_best_score=new Paint();

        init(context);
    }

    /**
     * Derives every layout value from the display width w and height h, starts this board's
     * checker thread and deals three initial shapes.
     */
    private void init(Context context) {
        this.context=context;
        paint = new Paint();
        paint.setColor(0xFFCCCCCC);
        setBackgroundColor(Color.rgb(238,238,239));

        WindowManager window_manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Point screen_size = new Point();
        Display display = window_manager.getDefaultDisplay();
        display.getSize(screen_size);

        w = screen_size.x;
        h = screen_size.y;
        // Each board has its own checker thread, which runs checkGameOver for this view when it is
        // sent message 0.
        game_over_check_thread =new CheckGameOverLooperThread();
        game_over_check_thread.start();

        // For a 1080x1920 screen: gap=5, width=(918-40)/9 truncated to 97,
        // grid_total_width=873+40=913, left_off=83, top_off=(1920-913)/3=335 and
        // corner_radius=round(9.7)=10.
        gap=(int)(.005*w);

        width=(int)( (w*screen_usage_percentage-(grid.length-1)*gap )/grid.length);

        grid_total_width=width*grid.length+gap*(grid.length-1);

        left_off=(w-grid_total_width)/2;
        // Dividing by 3 puts a third of the spare height above the board and two thirds below it,
        // where the tray sits.
        top_off=(h-grid_total_width)/3;

        corner_radius=(int) Math.round(width*.10);

        for(int i=0;i<grid.length;i++){
            for(int j=0;j<grid[i].length;j++){
                // Columns advance along x and rows along y, each by one cell width plus one gap.
                rectangles[i][j]=new RectF(j*(width+gap)+left_off,i*(width+gap)+top_off,
                        left_off+(j*(width+gap)+width),top_off+(i*(width+gap)+width));
            }
        }

        score_rect = MMUtils.getDrawable(context,R.drawable.score_rect);
        best_score_rect=MMUtils.getDrawable(context,R.drawable.best_score_rect);

        // Both boxes are centred horizontally and start at the top edge; the best-score box is
        // narrower and 1/2.5 as tall, so it overlays the top of the score box. With h=1920 the
        // score box is round(253.5)=254 px tall and the best-score box round(101.6)=102 px.
        float score_rect_width=w*.50f;
        float best_score_rect_width=w*.40f;

        int score_rect_height=Math.round(.13203125f * h);

        score_rect.setBounds(Math.round(w-score_rect_width)/2,0,Math.round(w+score_rect_width)/2, score_rect_height);
        best_score_rect.setBounds(Math.round(w-best_score_rect_width)/2,0, Math.round(w+best_score_rect_width)/2, Math.round(score_rect.getBounds().height()/2.5f));

        painter_best_score.setColor(Color.rgb(138,138,138));
        painter_score.setColor(Color.rgb(138,138,138));

        // frame around the grid so shapes can be dropped partly outside of it
        rectangles_frame=new RectF[size+(GameShape.getGridLength()-1)*2][size+(GameShape.getGridLength()-1)*2];

        // Rows and columns run from 1-getGridLength() to size+getGridLength()-2 and use the same
        // formula as the board, so frame and board cells line up exactly.
        for(int row=1-GameShape.getGridLength();row<grid.length+GameShape.getGridLength()-1;row++){
            for(int col=1-GameShape.getGridLength();col<grid.length+GameShape.getGridLength()-1;col++){
                rectangles_frame[row+GameShape.getGridLength()-1][col+GameShape.getGridLength()-1]=
                        new RectF(col*(width+gap)+left_off,row*(width+gap)+top_off,
                        left_off+(col*(width+gap)+width),top_off+(row*(width+gap)+width));
            }
        }

        // Shapes sit one and a half cells below the board, in slots 0, 1 and 2, with half the
        // board's corner radius; with the example numbers their top is 1393.
        shapes[0]= GameShape.createRandomShape((int) (top_off+grid_total_width+width*1.5),
                left_off,0,gap,width, corner_radius/2,w);
        shapes[1]= GameShape.createRandomShape((int) (top_off+grid_total_width+width*1.5),
                left_off,1,gap,width, corner_radius/2,w);
        shapes[2]= GameShape.createRandomShape((int) (top_off+grid_total_width+width*1.5),
                left_off,2,gap,width, corner_radius/2,w);
        System.out.println();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        reDrawScreen(canvas);
    }

    /**
     * Paints the scores first, then every board cell in its value's colour (empty cells included),
     * then each non-null cell rectangle of each tray or dragged shape with that shape's own paint.
     */
    private void reDrawScreen(Canvas canvas) {
        drawScore(canvas);

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                int[] rgb = GameColorMap.getInstance().getRGB(grid[i][j]);
                paint.setColor(Color.rgb(rgb[0],rgb[1],rgb[2]));
                canvas.drawRoundRect(rectangles[i][j], corner_radius, corner_radius, paint);
            }
        }

        for (int i = 0; i < 3; i++) {
            if (shapes[i] != null) {
                for (int j = 0; j < GameShape.getGridLength(); j++) {
                    for (int k = 0; k < GameShape.getGridLength(); k++) {
                        if (shapes[i].getShape_grid()[j][k] != null) {
                            canvas.drawRoundRect(shapes[i].getShape_grid()[j][k], corner_radius, corner_radius, shapes[i].getPaint());
                        }
                    }
                }
            }
        }
    }

    /**
     * Fits each number into its box by starting from a size relative to screen width and shrinking
     * the text size 4 px at a time until the measured bounds fit.
     */
    private void drawScore(Canvas canvas) {
        score_rect.draw(canvas);
        best_score_rect.draw(canvas);
        String best_score=""+ this.best_score;
        String score=""+this.score;

        painter_score.setTextSize(.11111111f * w);
        Rect bounds=new Rect();
        painter_score.getTextBounds(score,0,score.length(),bounds);

        int text_width=bounds.width();
        int text_height=bounds.height();

        // The score goes in the band of the score box below the best-score box; with the example
        // sizes that band is 254-102=152 px, so the text must be under 137 px tall and narrower
        // than the best-score box.
        int score_max_height=Math.round((score_rect.getBounds().bottom-best_score_rect.getBounds().bottom)*.9f);

        int score_max_width=best_score_rect.getBounds().width();

        // Starts at w/9, 120 px on a 1080-wide screen, and shrinks until strictly below both
        // limits.
        while(text_width>=score_max_width || text_height>=score_max_height){
            painter_score.setTextSize(painter_score.getTextSize()-4);
            painter_score.getTextBounds(score,0,score.length(),bounds);
            text_width=bounds.width();
            text_height=bounds.height();
        }

        int x_score=(score_rect.getBounds().centerX()) - text_width/2;
        // Adding half the text height to the band's midpoint sets the baseline so the digits sit
        // vertically centred in the band.
        int y_score=(score_rect.getBounds().bottom+best_score_rect.getBounds().bottom+text_height)/2;
        int best_score_max_width=Math.round(best_score_rect.getBounds().width()*.80f);
        int best_score_max_height=Math.round(best_score_rect.getBounds().height()*.85f);

        // Starts at w/18 and shrinks until within 80% of the box width and 85% of its height, then
        // is centred on the box.
        painter_best_score.setTextSize(.0555555556f * w);
        painter_best_score.getTextBounds(best_score,0,best_score.length(),bounds);

        text_width=bounds.width();
        text_height=bounds.height();

        while(text_width>best_score_max_width || text_height>best_score_max_height){
            painter_best_score.setTextSize(painter_best_score.getTextSize()-4);
            painter_best_score.getTextBounds(best_score,0,best_score.length(),bounds);
            text_width=bounds.width();
            text_height=bounds.height();
        }

        int bs_x=(best_score_rect.getBounds().centerX()-text_width/2);
        int bs_y=(best_score_rect.getBounds().centerY()+text_height/2);

        canvas.drawText(score,x_score,y_score,painter_score);
        canvas.drawText(best_score,bs_x,bs_y,painter_best_score);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x,y;
        boolean handled=false;
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                handled=true;
                x=event.getX(0);
                y=event.getY(0);
                // Slots are tested in order 0, 1, 2, so where two shapes overlap the lower index
                // wins.
                touchedShapeIndex=getTouchedShape(x,y);

                if(touchedShapeIndex!=-1){
                    if( shapes[touchedShapeIndex]!=null){
                        shapes[touchedShapeIndex].shapeUp();
                        _xDelta=shapes[touchedShapeIndex].getLeftOffset()-x;
                        _yDelta=shapes[touchedShapeIndex].getTopOffset()-y;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                handled=true;

                // Moves with no shape picked, or with the slot already emptied, only redraw.
                if(touchedShapeIndex!=-1 && shapes[touchedShapeIndex]!=null) {
                    x=(int)event.getX(0);
                    y=(int) event.getY(0);
                    // The new corner is the finger position plus the offset taken on press,
                    // truncated to whole pixels.
                    shapes[touchedShapeIndex].setLeftOffset((int) (x + _xDelta));
                    shapes[touchedShapeIndex].setTopOffset((int) (y + _yDelta));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                handled=true;

                if(touchedShapeIndex!=-1){
                    if( shapes[touchedShapeIndex]!=null) {
                        int left_shape=shapes[touchedShapeIndex].getLeftOffset();
                        int top_shape=shapes[touchedShapeIndex].getTopOffset();
                        // The corner snaps to the nearest cell corner; off-board cells in the
                        // sub-matrix hold -1, so any pattern cell that lands off the board or on a
                        // filled cell rejects the drop.
                        int[] coordinates= getDroppedCoordinates(left_shape,top_shape);
                        boolean matrices_are_compatible =isCompatibleMatrices(getDroppedSubMatrix(left_shape,top_shape,GameShape.getGridLength()),shapes[touchedShapeIndex].getPattern());
                        if(matrices_are_compatible){
                            //drop the shape at the grid cell closest to it
                            addShapePatternToGrid(coordinates[0],coordinates[1],shapes[touchedShapeIndex].getPattern());
                            // Drop points are added at once; line-clear points follow in the
                            // runnable below.
                            updateScore(shapes[touchedShapeIndex].getDropScore());
                            final ArrayList<Integer> rows=new ArrayList<>();
                            final ArrayList<Integer> cols=new ArrayList<>();

                            // A cell of 0 makes the product 0, so a row with any empty cell is not
                            // listed.
                            for (int i = 0; i < grid.length; i++) {
                                int product=1;
                                for (int col_index = 0; col_index < grid.length; col_index++) {
                                    product *= grid[i][col_index];
                                }
                                if (product != 0) {
                                    rows.add(i);
                                }
                            }

                            for (int col_index = 0; col_index < grid.length; col_index++) {
                                int product = 1;
                                for (int i = 0; i < grid.length; i++) {
                                    product *= grid[i][col_index];
                                }
                                if (product != 0) {
                                    cols.add(col_index);
                                }
                            }

                            //cells of full rows and columns, grouped by clearing step
                            final HashMap<Integer,ArrayList<Cell>> cellsToBeCleared=new HashMap<>();

                            // Step j clears column j of every full row and, in the loop below, row
                            // j of every full column, so the full lines empty from first cell to
                            // last over nine steps; whenever any line is full, every key 0..8
                            // holds a list.
                            for(int i=0;i<rows.size();i++){
                                int row=rows.get(i);
                                for(int j=0;j<size;j++) {
                                    if(cellsToBeCleared.get(j)==null){
                                        ArrayList<Cell> cells=new ArrayList<>();
                                        cells.add(new Cell(row,j));
                                        cellsToBeCleared.put(j,cells);
                                    }else{
                                        cellsToBeCleared.get(j).add(new Cell(row,j));
                                    }
                                }
                            }

                            for(int i=0;i<cols.size();i++){
                                int col=cols.get(i);
                                for(int j=0;j<size;j++) {
                                    if(cellsToBeCleared.get(j)==null){
                                        ArrayList<Cell> cells=new ArrayList<>();
                                        cells.add(new Cell(j,col));
                                        cellsToBeCleared.put(j,cells);
                                    }else{
                                        // A cell on both a full row and a full column is listed
                                        // twice and is simply set to 0 twice.
                                        cellsToBeCleared.get(j).add(new Cell(j,col));
                                    }

                                }
                            }


                            // New shapes are dealt only once all three slots are empty, and this
                            // happens before the full lines are cleared.
                            shapes[touchedShapeIndex]=null;
                            if (shapes[0] == null && shapes[1] == null && shapes[2] == null) {
                                createShapes((int) (top_off+grid_total_width+width*1.5),
                                        left_off,gap,
                                        width, corner_radius/2,w);
                            }

                            // Clearing runs off the UI thread so its pauses do not block drawing;
                            // each of the nine steps only posts its grid writes back to the UI
                            // thread, about 450 ms in all.
                            new Thread(new Runnable() {
                                public void run() {
                                    // With no full line there are no steps, and only the game-over
                                    // check is posted.
                                    if(!cellsToBeCleared.isEmpty()){
                                        for (int i=0;i<grid.length;i++){
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            final int j=i;
                                            ((Activity)context).runOnUiThread(new Runnable(){
                                                public void run() {
                                                    // The map is non-empty here, so every key 0..8
                                                    // exists and this lookup finds a list.
                                                    ArrayList<Cell> s=cellsToBeCleared.get(j);
                                                    for(int k=0;k<s.size();k++){
                                                        Cell c=s.get(k);
                                                        grid[c.row][c.column]=0;
                                                    }
                                                    invalidate();
                                                }
                                            });
                                        }
                                    }
                                    //check if game is over, once the clearing steps posted above have run
                                    ((Activity)context).runOnUiThread(new Runnable(){
                                        public void run() {
                                            // Message 0 is the only code the checker's handler
                                            // acts on; the check itself then runs on that thread,
                                            // not on the UI thread.
                                            Message msg=game_over_check_thread.mHandler.obtainMessage(0);
                                            game_over_check_thread.mHandler.sendMessage(msg);
                                        }
                                    });
                                }
                            }).start();

                            ((Activity)context).runOnUiThread(new Runnable(){
                                public void run() {
                                    // onTouchEvent runs on the UI thread, so this runnable
                                    // executes at once. Points equal the number of distinct cells
                                    // cleared: with 1 full row and 2 full columns, 3*9-1*2=25,
                                    // which is 9+18 cells minus the 2 shared.
                                    if(!cols.isEmpty() || !rows.isEmpty()){
                                        int base_score_per_cleared_row_or_col=size;
                                        int lost_score_deduction_for_X_cross_points=rows.size()*cols.size();
                                        int score_temp=((rows.size()+cols.size())*base_score_per_cleared_row_or_col)-
                                                lost_score_deduction_for_X_cross_points;
                                        updateScore(score_temp);
                                        invalidate();
                                    }
                                }
                            });
                        }else{
                            // When the drop is rejected, the board is unchanged and the shape gets
                            // shapeDown instead of being placed.
                            shapes[touchedShapeIndex].shapeDown();
                        }

                    }
                }

                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
            // These only mark the event handled; the picked shape and its position stay as they
            // are.
            case MotionEvent.ACTION_POINTER_DOWN:
                handled=true;
                break;
        }

        return super.onTouchEvent(event) || handled;
    }

    /**
     * Deals three shapes by pattern index. Indices from getPatternLength()-9 upward are the last
     * nine patterns, and a triple is accepted only with exactly one of those, or with none of them
     * and not all three indices equal.
     */
    private void createShapes(int top,int left, int gap, int width,int corner_radius,int screen_width){
        int length=GameShape.getPatternLength();
        int triple_tile_threshold=length-9;
        int p1 = 0, p2 = 0, p3 = 0;
        //accept exactly one triple tile shape, or no triple tile shape and not all three equal
        do {
            // Math.random() is below 1, so each index lies in 0..length-1. With a length of 20 and
            // threshold 11, (2, 14, 5) is accepted, while (3, 3, 3) and (12, 15, 1) are drawn
            // again.
            p1 = (int) (Math.random() * length);
            p2 = (int) (Math.random() * length);
            p3 = (int) (Math.random() * length);
        } while (!(
                    (p1 >= triple_tile_threshold && p2 < triple_tile_threshold && p3 < triple_tile_threshold) ||
                    (p1 < triple_tile_threshold && p2 >= triple_tile_threshold && p3 < triple_tile_threshold) ||
                    (p1 < triple_tile_threshold && p2 < triple_tile_threshold  && p3 >= triple_tile_threshold) ||
                    (p1 < triple_tile_threshold && p2 < triple_tile_threshold  && p3 < triple_tile_threshold &&
                            !(p1 == p2 && p1 == p3))
         ));
        shapes[0] = GameShape.createShape(p1, top, left, 0, gap, width, corner_radius,screen_width);
        shapes[1] = GameShape.createShape(p2, top, left, 1, gap, width, corner_radius,screen_width);
        shapes[2] = GameShape.createShape(p3, top, left, 2, gap, width, corner_radius,screen_width);
    }

    /**
     * Checker thread with its own Looper; mHandler stays null until run() builds it.
     */
    private class CheckGameOverLooperThread extends Thread{
        public Handler mHandler;
        public void run() {
            Looper.prepare();

            // The no-argument Handler binds to the Looper just prepared on this thread, so
            // checkGameOver runs here.
            mHandler = new Handler() {
                public void handleMessage(Message msg) {

                    switch (msg.what){
                        case 0:
                            checkGameOver();
                            break;
                    }
                }
            };
            // A board dropped by killInstance before its handler was made gets no loop.
            synchronized (GameMainGridView.class){
                if(instance!=GameMainGridView.this){
                    return;
                }
            }
            Looper.loop();
        }
    }

    /**
     * Synchronized on the view, so two checks never overlap. The game ends only when no shape
     * still in the tray fits anywhere, and an empty slot counts as not fitting. The score is
     * submitted when it reaches or ties the best score, and the dialog is shown either way.
     */
    private synchronized void checkGameOver() {
        boolean s1 = false, s2 = false, s3= false;
        boolean game_over = false;

        if(shapes[0]!=null){
            s1=findASpace(shapes[0]);
        }

        if(shapes[1]!=null){
            s2=findASpace(shapes[1]);
        }

        if(shapes[2]!=null){
            s3=findASpace(shapes[2]);
        }

        game_over=!s1 && !s2 && !s3;

        if(game_over){
             if(score>=best_score){
                 ((GameActivity)context).submitScore(score);
             }
            ((GameActivity)context).showGameOverDialog("Game Over");
        }
    }

    /**
     * Board position of one cell waiting to be cleared.
     */
    class Cell{
        int row;
        int column;
        Cell(int row1,int column1){
            row=row1;
            column=column1;
        }
    }

    /**
     * Slides the trimmed pattern over every position where it lies wholly on the board and returns
     * true at the first one where no filled pattern cell meets a filled board cell. A 2x3 pattern
     * is tried at up to 8*7=56 positions.
     */
    private boolean findASpace(GameShape shape) {
        boolean space_available = false;

        //the shape's pattern without its empty rows and columns
        int[][] pattern=shape.getTrimmedPattern();
        int pattern_rows=pattern.length;
        int pattern_cols=pattern[0].length;

        for(int row=0;row<=grid.length-pattern_rows;row++){
            for(int col=0;col<=grid.length-pattern_cols;col++){
                int fits=1;
                for(int pattern_row=0;pattern_row<pattern_rows;pattern_row++){
                    for(int pattern_col=0;pattern_col<pattern_cols;pattern_col++){
                        if(grid[row+pattern_row][col+pattern_col]!=0 && pattern[pattern_row][pattern_col]!=0) {
                            fits=0;
                            break;
                        }
                    }
                    if(fits==0){
                        break;
                    }
                }

                if(fits==1){
                    space_available=true;
                    // This leaves only the column loop; the row loop keeps going, but the result
                    // is already true.
                    break;
                }
            }
        }

        return space_available;
    }

    private void updateScore(int points) {
        score+=points;
        invalidate();
    }

    /**
     * Loop sizes come from the first argument, so the pattern must be at least as large; the -1
     * marking an off-board cell counts as filled.
     */
    private boolean isCompatibleMatrices(int[][] grid_dropped, int[][] pattern) {
        for (int i = 0; i < grid_dropped.length; i++) {
            for (int j = 0; j < grid_dropped[0].length; j++) {
                if(grid_dropped[i][j]!=0 && pattern[i][j]!=0){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first argument is the grid row and the second is the column, as returned by
     * getDroppedCoordinates. The pattern is treated as square, off-grid
     * cells are skipped, and occupied cells are never overwritten.
     */
    private void addShapePatternToGrid(int top_row, int left_col,int[][] pattern) {
        // y and x index the pattern while row and col index the board; x is reset after each
        // pattern row.
        int y=0,x=0;
        for (int row = top_row; row < pattern.length + top_row; row++,y++) {
            for (int col = left_col; col < pattern.length + left_col; col++,x++) {
                if (row >= 0 && col >= 0 && row<grid.length && col<grid.length) {
                    // After a passed check every filled pattern cell lands on an empty cell, and
                    // pattern zeros written here leave empty cells at 0.
                    if (grid[row][col] == 0) {
                        grid[row][col] = pattern[y][x];
                    }
                }
            }
            x=0;
        }
    }

    /**
     * Returns the grid row and column whose top-left corner is nearest to (x, y). These
     * can be negative or beyond 8 when the shape overhangs the grid, by at most getGridLength()-1.
     */
    private int[] getDroppedCoordinates(int x,int y) {
        // x is compared with each cell's left edge and y with its top. Only a strictly smaller
        // distance replaces the best, so ties keep the first corner in row-major order, and a
        // corner beyond the frame snaps to the nearest frame cell.
        int row=Integer.MAX_VALUE,col=Integer.MAX_VALUE;
        double distance=Double.MAX_VALUE;

        for (int i=0;i<rectangles_frame.length;i++){
            for (int j=0;j<rectangles_frame[i].length;j++){
                double distance1=euclideanDistance(x,y,rectangles_frame[i][j].left,rectangles_frame[i][j].top);
                if(distance1<distance){
                    distance=distance1;
                    row=i;col=j;
                }
            }
        }
        return new int[]{row-(GameShape.getGridLength()-1),col-(GameShape.getGridLength()-1)};
    }

    /**
     * Copies the length-by-length block of the board at the snapped position. With the snap at
     * (-1, 7) and length 3, the first row and the third column fall off the board and hold -1.
     */
    private int[][] getDroppedSubMatrix(int x,int y,int length) {
        int[] coordinates=getDroppedCoordinates(x,y);
        int[][] temp=new int[length][length];

        for(int i=coordinates[0];i<coordinates[0]+length;i++){
            for (int j=coordinates[1];j<coordinates[1]+length;j++){
                if(i>=0 && j>=0 && i<grid.length && j<grid.length){
                    temp[i-coordinates[0]][j-coordinates[1]]=grid[i][j];
                }else{
                    temp[i-coordinates[0]][j-coordinates[1]]=-1;
                }
            }
        }

        return temp;
    }

    /**
     * Straight-line distance in pixels, used only to find the nearest corner.
     */
    public static double euclideanDistance(float x1,float y1,float x2,float y2){
        return Math.sqrt(Math.pow((x1-x2),2)+Math.pow((y1-y2),2));

    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        reDrawScreen(canvas);
    }

    private int getTouchedShape(float x,float y){
        if(shapes[0] !=null && shapes[0].isIn(x,y)){
            return 0;
        }else if(shapes[1] !=null && shapes[1].isIn(x,y)){
            return 1;
        }else if(shapes[2] !=null && shapes[2].isIn(x,y)){
            return 2;
        }else{
            return -1;
        }
    }

    /**
     * The long is rounded through floating point and stored in the int field.
     */
    public void setBestScore(long score){
        best_score=Math.round(score);
    }

    /**
     * A slot emptied by a drop is saved as -1, so restoreSavedGame leaves it empty.
     */
    public GameData getGameData() {
        int[] pattern_indices=new int[shapes.length];
        for(int i=0;i<pattern_indices.length;i++){
            if(shapes[i]!=null){
                pattern_indices[i]=shapes[i].getPattern_index();
            }else{
                pattern_indices[i]=-1;
            }
        }
        return new GameData(grid,pattern_indices,score,best_score);
    }

    /**
     * Layout values from init must already be set, because shapes are rebuilt at the tray
     * position.
     */
    public void restoreSavedGame(GameData gameData) {
        loadGridData(gameData.grid);
        loadShapeData(gameData.shape_pattern_indices);
        this.score =gameData.score;
        this.best_score =gameData.bestScore;
    }

    private void loadGridData(int[][] gameGrid) {
        for(int i=0;i<grid.length;i++){
            // Copies row by row into the existing grid, so the saved grid needs at least 9 rows of
            // at least 9 values.
            System.arraycopy(gameGrid[i], 0, grid[i], 0, grid.length);
        }
    }

    private void loadShapeData(int[] shape_pattern_indices) {
        for(int i=0;i<shape_pattern_indices.length;i++){
            if(shape_pattern_indices[i]==-1){
                shapes[i]=null;
            }else{
                // Each shape is rebuilt from its pattern index in the same slot and tray position
                // used when dealing.
                shapes[i]= GameShape.createShape(shape_pattern_indices[i],(int) (top_off+grid_total_width+width*1.5),left_off,
                        i,gap,width, corner_radius/2,w);
            }
        }
    }
}
