/*
 * Drives the player sprite and a shared grid of lane entries that sit in static fields on
 * GameCanvas. The instance side moves the sprite left or right between margins and runs a facing
 * and turn state machine. That machine is keyed on the sprite's sequence number and a countdown
 * timer, both loaded from the chosen character's row in Balance.table; handleInput advances it on
 * key presses and tick advances it without input. The static side keeps the lane rows in
 * GameCanvas.playerLanes and GameCanvas.laneIndex. takeHit, alertLane, resetLane, countActive and
 * isAtTop all index those arrays, so initLanes must run before any of them.
 */
package game;

import unnamed.SpriteAnimation;

public final class MoveController{
    /**
     * Grows in takeHit and is clamped to column 7 of the character's row.
     */
    public int progress=0;
    /**
     * Static, so it is shared by every controller, and each constructor call resets it. It scales
     * steps by 1.5 and blocks the move to sequence 5.
     */
    public static boolean speedBoost=false;
    /**
     * takeHit sets it to 20 when it claims a lane; no method in this class reads or lowers it.
     */
    public byte cooldown=0;
    public short spawnTimer=0;
    public SpriteAnimation body=null;
    /**
     * tick steps in this direction (2 left, 3 right) while the sprite is in sequence 3 or 4.
     */
    public byte moveDir;
    /**
     * Records the last key and facing pair: 0 is left while mirrored, 1 is left while unmirrored,
     * 2 is right while mirrored and 3 is right while unmirrored. A change of pair counts as a
     * first press.
     */
    private byte lastMove;
    /**
     * Countdown for sequences 2 to 4, reloaded from columns 2 to 6 of the character's row.
     */
    private short timer;
    public MoveController(SpriteAnimation spr, byte pdir){
        body=spr;
        progress=0;
        speedBoost=false;
    }
    // An x of -999 marks a lane entry as inactive.
    public static void initLanes(Enemy[] kind0,Enemy[] kind1,Enemy[] kind2){
        // kind1 and kind2 must be at least as long as kind0, which sets the lane count. Each row
        // holds one entry of each kind, every entry starts inactive, and laneIndex starts at kind
        // 1.
        GameCanvas.laneIndex=new byte[kind0.length];
        GameCanvas.playerLanes = new Enemy[kind0.length][3];
        for (int i=0;i<GameCanvas.playerLanes.length;i++) {
            GameCanvas.laneIndex[i]=1;
            GameCanvas.playerLanes[i][0] = kind0[i];
            GameCanvas.playerLanes[i][0].sprite.x=-999;
            GameCanvas.playerLanes[i][1] = kind1[i];
            GameCanvas.playerLanes[i][1].sprite.x=-999;
            GameCanvas.playerLanes[i][2] = kind2[i];
            GameCanvas.playerLanes[i][2].sprite.x=-999;
        }
    }
    
    // Returns true once progress has reached the cap; otherwise activates a free lane.
    public final boolean takeHit(int i,byte character){       
        // Hit types 0, 1 and 2 add 7, 4 and 10. Any other type adds nothing, but it must still be
        // 0 to 2 to index a lane row below.
        int newProgress = 0;
        switch (i) {
            case 0:
                newProgress= 7;

                break;
            case 1:
                newProgress= 4;

                break;
            case 2:
                newProgress= 10;

                break;

        }
        // Invincibility skips only the gain, so progress already at the cap still returns true.
        if(!GameCanvas.invincible){
            progress += newProgress;
        }
        
        boolean hitLimit=false;
        // Column 7 of the character's row is the cap. Progress is clamped to it, so with a cap of 20
        // and progress 17, a gain of 7 leaves 20 and returns true.
        if (progress >= Balance.table[character][7]) {
            progress = Balance.table[character][7];
            hitLimit= true;
        }
        if(hitLimit){
            return true;
        }
        // Claims the first lane whose three entries are all inactive. If there is none, nothing
        // changes and false is returned.
        for (int j=0;j<GameCanvas.playerLanes.length;j++) {
            if(GameCanvas.playerLanes[j][0].sprite.x!=-999||GameCanvas.playerLanes[j][1].sprite.x!=-999||GameCanvas.playerLanes[j][2].sprite.x!=-999){
                continue;
            }
            GameCanvas.laneIndex[j]=(byte)i;
            GameCanvas.playerLanes[j][GameCanvas.laneIndex[j]].sprite.x=0;
            // Only type 1 stays visible, in sequence 8 for the chosen character and 14 otherwise.
            // Types 0 and 2 are put straight back to inactive, so the lane stays free, though
            // laneIndex and cooldown are still updated.
            if(character==GameCanvas.chosenIndex){
                if(i==1){
                    GameCanvas.playerLanes[j][GameCanvas.laneIndex[j]].sprite.setSequence(8);
                }
                else{
                    GameCanvas.playerLanes[j][GameCanvas.laneIndex[j]].sprite.x=-999;
                }
            }
            else{
                if(i==1){
                    GameCanvas.playerLanes[j][GameCanvas.laneIndex[j]].sprite.setSequence(14);
                }
                else{
                    GameCanvas.playerLanes[j][GameCanvas.laneIndex[j]].sprite.x=-999;
                }
            }
            cooldown=20;
            break;
        } 
        return false;
    }
    /**
     * Type 12 selects sequence 15 and every other type selects 12. The scan runs from the last
     * lane back and changes only the first active shown entry not already in that sequence. For
     * example, with lanes 0 and 2 active and lane 2 already at 12, lane 0 gets 12.
     */
    public static void alertLane(byte type){
        int seq=12;
        if(type==12){
            seq=15;
        }
        for (int i=GameCanvas.playerLanes.length-1;i>=0;i--) {
            if (GameCanvas.playerLanes[i][GameCanvas.laneIndex[i]].sprite.x!=-999&&GameCanvas.playerLanes[i][GameCanvas.laneIndex[i]].sprite.sequence!=seq) {
                GameCanvas.playerLanes[i][GameCanvas.laneIndex[i]].sprite.setSequence( seq);
                break;
            }
        }
    }
    /**
     * Writes the sequence field directly instead of calling setSequence, then marks all three
     * kinds inactive.
     */
    public static void resetLane(int i){
        GameCanvas.playerLanes[i][0].sprite.sequence=4;
        GameCanvas.playerLanes[i][1].sprite.sequence=4;
        GameCanvas.playerLanes[i][2].sprite.sequence=4;
        GameCanvas.playerLanes[i][0].sprite.x=-999;
        GameCanvas.playerLanes[i][1].sprite.x=-999;
        GameCanvas.playerLanes[i][2].sprite.x=-999;
    }
    /**
     * Counts lanes with at least one active entry, so the result ranges from 0 to the lane count.
     */
    public static int countActive(){
        int count=0;
        for (int i=0;i<GameCanvas.playerLanes.length;i++) {
            if (GameCanvas.playerLanes[i][0].sprite.x!=-999||GameCanvas.playerLanes[i][1].sprite.x!=-999||GameCanvas.playerLanes[i][2].sprite.x!=-999) {
                count++;
            }
        }
        return count;
    }
    /**
     * True when any lane's shown entry is active and in sequence 12, the sequence alertLane uses
     * for types other than 12.
     */
    public static boolean isAtTop(){
        boolean result;
        for (int i=0;i<GameCanvas.playerLanes.length;i++) {
            result = GameCanvas.playerLanes[i][GameCanvas.laneIndex[i]].sprite.x!=-999&&GameCanvas.playerLanes[i][GameCanvas.laneIndex[i]].sprite.sequence==12;
            if (result) {
                return result;
            }
        }
        return false;
    }
    /**
     * Direction 2 moves left and 3 moves right, by column 1 of the chosen row, or by 1.5 times
     * that when speedBoost. The edge is checked before the step, so the sprite can pass xMargin by up
     * to one step. For example, a step of 6 taken at xMargin+1 ends at xMargin-5.
     */
    public final void shift(byte pdir){
        switch(pdir){
            case 2:
                if(body.x>Balance.xMargin){
                    if(speedBoost){
                        // Integer math, so a column-1 step of 5 becomes 5*3/2 = 7.
                        body.x -= (Balance.table[GameCanvas.chosenIndex][1]*3/2);
                    }
                    else{
                        body.x -= Balance.table[GameCanvas.chosenIndex][1];
                    }
                }
            break;
            case 3:
                // 240 is the right bound, with the same margin mirrored from the left edge.
                if(body.x<240-Balance.xMargin){
                    if(speedBoost){
                        body.x += (Balance.table[GameCanvas.chosenIndex][1]*3/2);
                    }
                    else{
                        body.x += Balance.table[GameCanvas.chosenIndex][1];
                    }
                }
            break;
        }
    }
    /**
     * Sequence 0 when no lane is active and 1 otherwise.
     */
    public final void refreshView(){
        if(countActive()==0){
            body.setSequence(0);
        }
        else{
            body.setSequence(1);
        }
    }
    /**
     * Key 2 is left and key 3 is right. Each direction moves first, then runs the turn state
     * machine based on the facing flag and the last key seen.
     */
    public final void handleInput(byte key){
        switch (key) {
            case 2:
                shift((byte)2);
                // Mirrored with left: a first press reloads the timer from column 2 unless it
                // exceeds column 6. In that case it returns, keeping the running count.
                if(body.mirrored){
                    if(lastMove!=0){
                        lastMove=0;
                        if(timer>Balance.table[GameCanvas.chosenIndex][6]){
                            return;
                        }
                        timer=Balance.table[GameCanvas.chosenIndex][2];
                    }
                    else{
                        // Sequences 0 and 1 fall through to the start of sequence 3 below.
                        // Sequence 2 holds until its countdown ends. Sequence 3 moves to 4, and 4
                        // moves to 5 unless boosted; both of these return early.
                        switch(body.sequence){
                            case 0:
                            case 1:
                                body.mirrored=true;
                            break;
                            // With timer 3, the third repeated press reaches 0 and falls through
                            // to start sequence 3.
                            case 2: 
                                if (--timer <= 0) {
                                    body.mirrored=true;
                                } else {
                                    return;
                                }
                            break;
                            case 3: 
                                if (--timer <= 0) {
                                    timer=Balance.table[GameCanvas.chosenIndex][4];
                                    body.setSequence(4);
                                }
                            return;
                            case 4:
                                if (--timer <= 0) {
                                    if(!speedBoost){
                                        body.setSequence(5);
                                    }
                                }
                            return;
                        }
                        timer=Balance.table[GameCanvas.chosenIndex][3];
                        body.setSequence(3);
                    }
                }
                else{
                    // Unmirrored with left: a first press loads column 6. Repeated presses flip
                    // the facing in 0 and 1 and after the countdown in 2. Sequence 3 becomes 2
                    // with column 2 after its countdown, and 4 drops back to 3 with column 5.
                    if(lastMove!=1){
                        lastMove=1;
                        timer=Balance.table[GameCanvas.chosenIndex][6];
                    }
                    else{
                        switch(body.sequence){
                            case 0:
                                body.mirrored=true;
                            break;
                            case 1:
                                body.mirrored=true;
                            break;
                            case 2: 
                                if (--timer <= 0) {
                                    body.mirrored=true;
                                } else {
                                    break;
                                }
                            break;
                            case 3: 
                                if (--timer <= 0) {
                                    body.mirrored=true;
                                    timer=Balance.table[GameCanvas.chosenIndex][2];
                                    body.setSequence(2);
                                } else {
                                    break;
                                }
                            break;
                            case 4:
                                if (--timer <= 0) {
                                    timer=Balance.table[GameCanvas.chosenIndex][5];
                                    body.setSequence(3);
                                }
                            break;
                        }
                    }
                }
            break;
            // Right mirrors the left cases with the facing roles swapped, and each turn clears
            // mirrored.
            case 3:
                shift((byte)3);
                if(body.mirrored){
                    if(lastMove!=2){
                        lastMove=2;
                        timer=Balance.table[GameCanvas.chosenIndex][6];
                    }
                    else{
                        switch(body.sequence){
                            case 0:
                                body.mirrored=false;
                            break;
                            case 1:
                                body.mirrored=false;
                            break;
                            case 2: 
                                if (--timer <= 0) {
                                    body.mirrored=false;
                                } else {
                                    break;
                                }
                            break;
                            case 3: 
                                if (--timer <= 0) {
                                    body.mirrored=false;
                                    timer=Balance.table[GameCanvas.chosenIndex][2];
                                    body.setSequence(2);
                                } else {
                                    break;
                                }
                            break;
                            case 4:
                                if (--timer <= 0) {
                                    timer=Balance.table[GameCanvas.chosenIndex][5];
                                    body.setSequence(3);
                                }
                            break;
                        }
                    }
                }
                else{
                    // Same path as mirrored with left above, ending in sequence 3 with a column 3
                    // timer.
                    if(lastMove!=3){
                        lastMove=3;
                        if(timer>Balance.table[GameCanvas.chosenIndex][6]){
                            return;
                        }
                        timer=Balance.table[GameCanvas.chosenIndex][2];
                    }
                    else{
                     switch(body.sequence){
                            case 0:
                                body.mirrored=false;
                            break;
                            case 1:
                                body.mirrored=false;
                            break;
                            case 2:
                                body.mirrored=false;
                                if (--timer <= 0) {
                                    body.mirrored=false;
                                } else {
                                    return;
                                }
                            break;
                            case 3: 
                                if (--timer <= 0) {
                                    timer=Balance.table[GameCanvas.chosenIndex][4];
                                    body.setSequence(4);
                                }
                            return;
                            case 4:
                                if (--timer <= 0) {
                                   if(!speedBoost){
                                        body.setSequence(5);
                                    }
                                }
                            return;
                        }
                        timer=Balance.table[GameCanvas.chosenIndex][3];
                        body.setSequence(3);
                    }
                }
            break;
                
        }
    }
     /**
      * Advances the state machine with no key input and keeps drifting the sprite in moveDir
      * during sequences 3 and 4.
      */
     public final void tick(){
        switch(body.sequence){
            case 0:
            break;
            case 1:
            break;
            // Sequence 3 moves to 4 only when exactly three lanes are active. Otherwise it reloads
            // column 6 and drops to 0 or 1 through refreshView.
            case 3: 
                if (--timer <= 0) {
                    if(countActive()==3){
                        timer=Balance.table[GameCanvas.chosenIndex][4];
                        body.setSequence(4);
                    }else{
                        timer=Balance.table[GameCanvas.chosenIndex][6];
                        refreshView();
                    }
                }
                switch(moveDir){
                    case 2:
                        shift((byte)2);
                    break;
                    case 3:
                        shift((byte)3);
                    break;
                }
            break;
            case 4:
                // While boosted the timer keeps falling below zero, so the first call after the
                // boost ends moves straight to 5.
                if (--timer <= 0) {
                    if(!speedBoost){
                        body.setSequence(5);
                    }
                }
                switch(moveDir){
                    case 2:
                        shift((byte)2);
                    break;
                    case 3:
                        shift((byte)3);
                    break;
                }
            break;
            // Covers sequence 2, 5 and any other value. The facing flips when a lane is active or
            // when x is at least 36 inside both margins; with xMargin 10, that is x from 46 to
            // 194.
            default:
                if(countActive()!=0||(body.x>=Balance.xMargin+36&&body.x<=240-Balance.xMargin-36)){
                    body.mirrored=!body.mirrored;
                }
                refreshView();
            break;
        }
    }
}
