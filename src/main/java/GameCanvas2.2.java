import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs as a Runnable. Positions are in pixels and the map arrays are indexed
 * [tileRow][tileColumn] with 16-pixel tiles, as the /16 conversions below show.
 */
public class GameCanvas2 extends Canvas implements Runnable {
    public boolean flagged = false;
    public boolean enabled = true;
    public int baseX=0,baseY=0, gameState = 0;
    public int[][] eventPoints = null;
    public int[][] collisionMap = null;
    public int[][] blockMap = null;
    public int[][] bottomMap = null;
    public int[][] collisionMap2 = null;
    public int[][] mapLayer2 = null;
    public int[][] entities = null;  
    /**
     * The player's pixel position is offsetX2+baseX horizontally and offsetY+baseY vertically. The
     * method reads it only in that summed form.
     */
    public int offsetX2 = 0, offsetY = 0;
    public ninjamidp game;

    // Returns 1 when the entity's view cone reaches the player unblocked. Otherwise the event points are
    // checked; the result is 7 when the last matching event point in range is seen unblocked, else 0.
    public int checkEntityCollision(int NPCIndex){
        // Early exit with no side effects: nothing in entities is written while gameState is 2.
        if(gameState == 2) return 0;
        int collided = 0;
        int btdx = 0, bbdy = 0, btdt = 0, bbdt = 0;
        // Column 6 holds the range in tiles, at 16 pixels per tile. A value of 5 gives 80, so the
        // squared-distance tests compare against 6400 and need no square root.
        int detectRange = entities[NPCIndex][6]*16;
        // Squared pixel distance from the entity to the player. Beyond range the player check is
        // skipped and only event points are tried.
        if( (entities[NPCIndex][1]-baseX-offsetX2)*(entities[NPCIndex][1]-baseX-offsetX2)+(entities[NPCIndex][2]-baseY-offsetY)*(entities[NPCIndex][2]-baseY-offsetY) > detectRange*detectRange ){
            collided = 0;
        }else{
            // The first argument is the entity's y minus the player's y, which is the upward
            // offset since screen y grows downward. The second is the rightward offset. The cone
            // centres below put east at 0, north at 1024, west at 2048 and south at 3072.
            int raycastAngle1 = AngleMath.angle(entities[NPCIndex][2]-offsetY-baseY,offsetX2+baseX-entities[NPCIndex][1]);
        // Any exception in this block leaves collided at whatever it held: 1, or 0 once a blocking
        // tile was found. That covers a tile index outside the map, or a player on the entity's
        // own row in the north or south walk, where btdt is 0 and btdx*i/btdt throws at i=0.
        try{
            // Tile coordinates of both ends of the walk. The walk includes the entity's and the
            // player's own tiles, so a blocking tile under either one also hides the player.
            int startX = entities[NPCIndex][1]/16, startY = entities[NPCIndex][2]/16;
            int endX = (offsetX2+baseX)/16, endY = (offsetY+baseY)/16;
            // Start by assuming the player is visible. A blocking tile on the walk, or a player
            // outside the cone, drops this to 0.
            collided = 1;
            if(entities[NPCIndex][14] == entities[NPCIndex][14]){
            // Column 13 is the facing: 1 to 4 for north, south, east and west per the case labels.
            // Any other value keeps 1 for an in-range player, with no cone or wall test.
            switch(entities[NPCIndex][13]){
                case 1: //north
                    // Column 7 is the cone width in angle units, split half on each side. A width
                    // of 512 accepts 768 to 1280 for north.
                    if(raycastAngle1>=(1024-(entities[NPCIndex][7]/2)) && raycastAngle1<=(1024+(entities[NPCIndex][7]/2))){
                        btdx = 0; bbdt = 0;
                        int directionX = 0;
                        if( (offsetX2+baseX)>entities[NPCIndex][1] ){
                            directionX = 1;
                        }else{
                            directionX = -1;
                        }
                        if(directionX==1){
                            // North walks one tile row per step, from the entity's row up to the
                            // player's, visiting btdt+1 cells. If the player's row is below, btdt
                            // is negative, the loop runs zero times, and the result stays 1.
                            btdt = startY-endY;
                            btdx = endX-startX;
                            for(int i = 0; i < btdt+1; i++){
                                // The column advances by btdx*i/btdt, with integer division
                                // truncating toward zero. From tile (10,20) to (13,14), btdt is 6
                                // and btdx is 3, so step 2 visits column 11, row 18.
                                int curX = startX + btdx*i/btdt, curY = startY - i;
                                // In mode 5 only mapLayer2 blocks sight. Otherwise collisionMap2
                                // blocks sight and must be set, since it is read without a null
                                // test. Whichever of the other three maps exist also block.
                                if(game.mode == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    collided = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    collided = 0;
                                    break;
                                }
                                }
                            }
                        }else if(directionX==-1){
                            btdt = startY-endY;
                            // Leftward mirror of the walk above: btdx is the positive column
                            // distance and is subtracted.
                            btdx = startX-endX;
                            for(int i = 0; i < btdt+1; i++){
                                int curX = startX - btdx*i/btdt, curY = startY - i;
                                if(game.mode == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    collided = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    collided = 0;
                                    break;
                                }
                                }
                                
                            }
                        }    
                    }else{
                        collided = 0;
                    }
                break;
                case 2: //south
                    if(raycastAngle1>=(3072-(entities[NPCIndex][7]/2)) && raycastAngle1<=(3072+(entities[NPCIndex][7]/2))){
                        btdx = 0; bbdt = 0;
                        int directionX = 0;
                        if( (offsetX2+baseX)>entities[NPCIndex][1] ){
                            directionX = 1;
                        }else{
                            directionX = -1;
                        }
                        if(directionX==1){
                            // South walks downward, so btdt is the player's row minus the entity's
                            // row.
                            btdt = endY-startY;
                            btdx = endX-startX;

                            for(int i = 0; i < btdt+1; i++){
                                int curX = startX + btdx*i/btdt, curY = startY + i;
                                if(game.mode == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    collided = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    collided = 0;
                                    break;
                                }
                                }
                                
                            }
                        }else if(directionX==-1){
                            btdt = endY-startY;
                            btdx = startX-endX;
                            for(int i = 0; i < btdt+1; i++){
                                int curX = startX - btdx*i/btdt, curY = startY + i;
                                if(game.mode == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    collided = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    collided = 0;
                                    break;
                                }
                                }
                            }
                        }
                    }else{
                        collided = 0;
                    }
                break;
                case 3: //east
                    if(raycastAngle1>=(0-(entities[NPCIndex][7]/2)) && raycastAngle1<=(0+(entities[NPCIndex][7]/2))){
                        bbdy = 0; btdt = 0;
                        int directionY = 0;
                        // East and west walk one column per step instead. directionY only picks
                        // whether the row offset is subtracted (player above) or added.
                        if( (offsetY+baseY)<entities[NPCIndex][2] ){
                            directionY = 1;
                        }else{
                            directionY = -1;
                        }
                        if(directionY==1){
                            bbdy = startY-endY;
                            bbdt = endX-startX;
                            // bbdt is the column count toward the player, giving bbdt+1 cells. The
                            // row offset is interpolated with the same truncating division.
                            for(int i = 0; i < bbdt+1; i++){
                                int curX = startX + i, curY = startY - bbdy*i/bbdt;
                                if(game.mode == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    collided = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    collided = 0;
                                    break;
                                }
                                }
                                
                            }
                        }else if(directionY==-1){
                            bbdy = endY-startY;
                            bbdt = endX-startX;
                            for(int i = 0; i < bbdt+1; i++){
                                int curX = startX + i, curY = startY + bbdy*i/bbdt;
                                if(game.mode == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    collided = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    collided = 0;
                                    break;
                                }
                                }
                            }
                        }
                    }else{
                        collided = 0;
                    }
                 break;
                case 4:  //west
                    if(raycastAngle1>=(2048-(entities[NPCIndex][7]/2)) && raycastAngle1<=(2048+(entities[NPCIndex][7]/2))){
                        bbdy = 0; btdt = 0;
                        int directionY = 0;
                        if( (offsetY+baseY)<entities[NPCIndex][2] ){
                            directionY = 1;
                        }else{
                            directionY = -1;
                        }
                        if(directionY==1){
                            bbdy = startY-endY;
                            bbdt = startX-endX;
                            for(int i = 0; i < bbdt+1; i++){
                                int curX = startX - i, curY = startY - bbdy*i/bbdt;
                                if(game.mode == 5){
                                if( mapLayer2[curY][curX]!=0){
                                    collided = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    collided = 0;
                                    break;
                                }
                                }
                            }
                        }else if(directionY==-1){
                            bbdy = endY-startY;
                            bbdt = startX-endX;
                            for(int i = 0; i < bbdt+1; i++){
                                int curX = startX - i, curY = startY + bbdy*i/bbdt;
                                if(game.mode == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    collided = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    collided = 0;
                                    break;
                                }
                                }
                            }
                        }
                    }else{
                        collided = 0;
                    }
                break;
                default:
                break;
            }
            }
            }catch(Exception e){
                
            }
        }
        // Event points are tried only when the player check ended at 0, and eventPoints must then
        // be non-null.
        if(collided == 0){
            // Every point of a matching type sets collided again, to 0 or 7. The returned value
            // therefore comes from the last matching point, and a 7 from an earlier point is lost
            // if a later one is out of range, outside the cone or hidden.
            for(int i = 0; i < eventPoints.length; i++){
                // Type 2 points apply to entities whose column 0 is not 1, and type 3 points only
                // to entities whose column 0 is 1. Points of other types are ignored and leave
                // collided unchanged.
                if( ((eventPoints[i][0]==2)&&(entities[NPCIndex][0]!=1)) || ((eventPoints[i][0]==3)&&(entities[NPCIndex][0]==1)) ){
                //Entity to Square inspection
                if( ((entities[NPCIndex][1]-eventPoints[i][1]*16-8)*(entities[NPCIndex][1]-eventPoints[i][1]*16-8)+(entities[NPCIndex][2]-eventPoints[i][2]*16-8)*(entities[NPCIndex][2]-eventPoints[i][2]*16-8 )) > detectRange*detectRange ){
                    // Range is measured to the tile centre, tile*16+8. Tile (3,4) has its centre
                    // at pixel (56,72).
                    collided = 0;
                }else{
                    // The angle target differs from that centre: the vertical argument is entity y
                    // minus tile*16 plus 8, and the horizontal one is tile*16 minus 8 minus entity
                    // x. With tile (3,4) and the entity at (40,100), the arguments are 44 and 0.
                    int raycastAngle = AngleMath.angle(entities[NPCIndex][2] - eventPoints[i][2]*16+8*2-8, eventPoints[i][1]*16+8-8*2 - entities[NPCIndex][1]);
                    int bm1 = 0, startX = entities[NPCIndex][1]/16, startY = entities[NPCIndex][2]/16;
                    // This walk has no exception handler around it. A tile index outside the map,
                    // or a zero step count, propagates to the caller.
                    collided = 7;
                    if(entities[NPCIndex][14] == entities[NPCIndex][14]){
                    switch(entities[NPCIndex][13]){
                        case 1: //north
                            if(raycastAngle>=(1024-(entities[NPCIndex][7]/2)) && raycastAngle<=(1024+(entities[NPCIndex][7]/2))){
                                bm1 = 0;
                                int directionX = 0;
                                if( (eventPoints[i][1]*16+8)>entities[NPCIndex][1] ){
                                    directionX = 1;
                                }else{
                                    directionX = -1;
                                }
                                if(directionX==1){
                                    int bm1dx, bm1dt;
                                    // Here a blocking tile does not stop the loop. The remaining
                                    // cells are still read, and collided only moves from 7 to 0.
                                    bm1dt = startY-eventPoints[i][2];
                                    bm1dx = eventPoints[i][1]-startX;
                                    for(int b1 = 0; b1 < bm1dt+1; b1++){
                                        int curX = startX + bm1dx*b1/bm1dt, curY = startY - b1;
                                        if(game.mode == 5){
                                        if( mapLayer2[curY][curX]!=0){
                                            collided = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            collided = 0;
                                        }
                                        }
                                    }
                                }else if(directionX==-1){
                                    int bm1dx, bm1dt;
                                    bm1dt = startY-eventPoints[i][2];
                                    bm1dx = startX-eventPoints[i][1];
                                    for(int b1 = 0; b1 < bm1dt+1; b1++){
                                        int curX = startX - bm1dx*b1/bm1dt, curY = startY - b1;
                                        if(game.mode == 5){
                                        if( mapLayer2[curY][curX]!=0){
                                            collided = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            collided = 0;
                                        }
                                        }
                                    }
                                } 
                            }else{
                                collided = 0;
                            }
                        break;
                        case 2: //south
                            if(raycastAngle>=(3072-(entities[NPCIndex][7]/2)) && raycastAngle<=(3072+(entities[NPCIndex][7]/2))){
                                bm1 = 0;
                                int directionX = 0;
                                if( (eventPoints[i][1]*16+8)>entities[NPCIndex][1] ){
                                    directionX = 1;
                                }else{
                                    directionX = -1;
                                }
                                if(directionX==1){
                                    int bm1dx, bm1dt;
                                    bm1dt = eventPoints[i][2]-startY;
                                    bm1dx = eventPoints[i][1]-startX;
                                    for(int b1 = 0; b1 <bm1dt+1; b1++){
                                        int curX = startX + bm1dx*b1/bm1dt, curY = startY + b1;
                                        if(game.mode == 5){
                                        if( mapLayer2[curY][curX]!=0 ){
                                            collided = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            collided = 0;
                                        }
                                        }
                                    }
                                }else if(directionX==-1){
                                    int bm1dx, bm1dt;
                                    bm1dt = eventPoints[i][2]-startY;
                                    bm1dx = startX-eventPoints[i][1];
                                    for(int b1 = 0; b1 < bm1dt+1; b1++){
                                        int curX = startX - bm1dx*b1/bm1dt, curY = startY + b1;
                                        if(game.mode == 5){
                                        if( mapLayer2[curY][curX]!=0){
                                            collided = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            collided = 0;
                                        }
                                        }
                                    }
                                }   
                            }else{
                                collided = 0;
                            }
                        break;
                        case 3: //east
                            if(raycastAngle>=(0-(entities[NPCIndex][7]/2)) && raycastAngle<=(0+(entities[NPCIndex][7]/2))){
                                bm1 = 0;
                                int directionY = 0;
                                if( (eventPoints[i][2]*16+8)<entities[NPCIndex][2] ){
                                    directionY = 1;
                                }else{
                                    directionY = -1;
                                }
                                if(directionY==1){
                                    int bm1dx, bm1dt;
                                    bm1dt = startY-eventPoints[i][2];
                                    bm1dx = eventPoints[i][1]-startX;
                                    // East and west step by the column distance bm1dx and
                                    // interpolate rows with bm1dt, so bm1dx+1 cells are visited.
                                    for(int b1 = 0; b1 < bm1dx+1; b1++){
                                        int curX = startX + b1, curY = startY - bm1dt*b1/bm1dx;
                                        if(game.mode == 5){
                                        if( mapLayer2[curY][curX]!=0 ){
                                            collided = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            collided = 0;
                                        }
                                        }
                                    }
                                }else if(directionY==-1){
                                    int bm1dx, bm1dt;
                                    bm1dt = eventPoints[i][2]-startY;
                                    bm1dx = eventPoints[i][1]-startX;
                                    for(int b1 = 0; b1 < bm1dx+1; b1++){
                                        int curX = startX + b1, curY = startY + bm1dt*b1/bm1dx;
                                        if(game.mode == 5){
                                        if( mapLayer2[curY][curX]!=0){
                                            collided = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            collided = 0;
                                        }
                                        }
                                    }
                                } 
                            }else{
                                collided = 0;
                            }
                        break;
                        case 4:  //west
                            if(raycastAngle>=(2048-(entities[NPCIndex][7]/2)) && raycastAngle<=(2048+(entities[NPCIndex][7]/2))){
                                bm1 = 0;
                                int directionY = 0;
                                if( (eventPoints[i][2]*16+8)<entities[NPCIndex][2] ){
                                    directionY = 1;
                                }else{
                                    directionY = -1;
                                }
                               if(directionY==1){
                                int bm1dx, bm1dt;
                                bm1dt = startY-eventPoints[i][2];
                                bm1dx = startX-eventPoints[i][1];
                                for(int b1 = 0; b1 < bm1dx+1; b1++){
                                    int curX = startX - b1, curY = startY - bm1dt*b1/bm1dx;
                                    if(game.mode == 5){
                                    if( mapLayer2[curY][curX]!=0 ){
                                        collided = 0;
                                    }
                                    }else{
                                    if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                        collided = 0;
                                    }
                                    }
                                }
                            }else if(directionY==-1){
                                int bm1dx, bm1dt;
                                bm1dt = eventPoints[i][2]-startY;
                                bm1dx = startX-eventPoints[i][1];
                                for(int b1 = 0; b1 < bm1dx+1; b1++){
                                    int curX = startX - b1, curY = startY + bm1dt*b1/bm1dx;
                                    if(game.mode == 5){
                                    if( mapLayer2[curY][curX]!=0){
                                        collided = 0;
                                    }
                                    }else{
                                    if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                        collided = 0;
                                    }
                                    }
                                }
                            } 
                            }else{
                                collided = 0;
                            }
                        break;
                        default:
                        break;
                    }
                    }
                    
                    // Columns 14 and 15 are written for every point seen, so the writes stick even
                    // when a later point turns the return value back to 0.
                    if(collided == 7){
                        entities[NPCIndex][14]=9;
                        entities[NPCIndex][15]=0;
                    }
                }
                }
            }
            // Event-point result: 7 or 0, or the unchanged 0 when no point's type matched.
            return collided;
        }
        // Reached only with 0 when gameState is 2, or with 1 from the player check, because a 0
        // there always goes through the event loop.
        return collided;
    }
}
