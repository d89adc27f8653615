/*
 * Converts a game snapshot (grid, shape pattern indices, score, best score) to and from one
 * colon-separated string. getGameDataString writes the fields in that order, and restoreFromString
 * parses them back and builds a new GameData through the constructor.
 */
package com.ft.game.puzzle.cubicblocks;

public class GameData{

    /**
     * Copies the index array, so later changes to the caller's array do not reach this object, but
     * keeps the grid array itself, shared with the caller.
     */
    public GameData(int[][] matrix, int[]shape_pattern_indices, int score, int bestScore){
        this.grid=matrix;
        this.shape_pattern_indices=new int[shape_pattern_indices.length];
        System.arraycopy(shape_pattern_indices,0,this.shape_pattern_indices,0,this.shape_pattern_indices.length);
        this.score=score;
        this.bestScore=bestScore;
    }
    int[][] grid;
    int[] shape_pattern_indices;
    int score;
    int bestScore;
    //format:
    //grid:patterns:score:bestScore
    //grid rows separated with ';', values in a row separated with ','; pattern indices separated with ';'
    public String getGameDataString(){
        String gameDataString="";
        for(int i=0;i<grid.length;i++){
            // Columns also run to grid.length, so the grid is treated as square.
            for(int j=0;j<grid.length;j++){
                gameDataString=gameDataString+grid[i][j];
                if(j!=grid.length-1)gameDataString=gameDataString+",";
            }
            if(i!=grid.length-1) gameDataString+=";";
        }
        gameDataString+=":";
        for(int i=0;i<shape_pattern_indices.length;i++){
            gameDataString=gameDataString+shape_pattern_indices[i];
            // The last index is followed by ':' rather than ';', which opens the score segment.
            if(i==shape_pattern_indices.length-1)
            {gameDataString+=":";}
            else{gameDataString+=";";}
        }
        gameDataString=gameDataString+score+":"+bestScore;
        return gameDataString;
    }
    //restore data from given gamedataString, as produced by getGameDataString()
    //for instance, call me in this way:
    //    gameData=restoreFromString(gameDataString);
    public static GameData restoreFromString(String stringData){
        int[][] grid;
        int[] shape_pattern_indices;
        int score;
        int bestScore;
        String[] dataSegments=stringData.split(":");
        String[] gridRows=dataSegments[0].split(";");

        // Both dimensions come from the row count, matching the square layout written by
        // getGameDataString.
        grid=new int[gridRows.length][gridRows.length];
        for(int i=0;i<gridRows.length;i++){
            String[] dataEntries=gridRows[i].split(",");
            for(int j=0;j<dataEntries.length;j++){
                grid[i][j]=Integer.parseInt(dataEntries[j]);
            }
        }
        String[] pattern_indices_str=dataSegments[1].split(";");
        shape_pattern_indices=new int[pattern_indices_str.length];
        for(int i=0;i< shape_pattern_indices.length;i++){
            shape_pattern_indices[i]=Integer.parseInt(pattern_indices_str[i]);
        }
        // Score and best score are read from the last two segments, counted from the end of the
        // array.
        score=Integer.parseInt(dataSegments[dataSegments.length-2]);
        bestScore=Integer.parseInt(dataSegments[dataSegments.length-1]);
        return new GameData(grid,shape_pattern_indices,score,bestScore);
    }
}
