/*
 * Generates level content and upgrade choices. buildStage seeds a Random from the level number, so
 * a given stage always produces the same meteors. It picks a biome by cycling through five, and it
 * builds waves of rocks and crystals, with one boss added to the last wave. Stages up to
 * HANDCRAFTED_COUNT take fixed titles and one boss HP formula; later stages are titled "DEEP ORBIT
 * n" and use another formula. generateDraftChoices builds a card pool from a levels array indexed
 * by the CARD_ constants, shuffles it with the caller's Random, and returns at most three cards.
 * The nested classes only hold data.
 */
package com.zentavel.starfallbastion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Builds the 30 hand-crafted stages, the endless deep-orbit stages, and the upgrade draft choices. */
public class StageWaveEngine {
    /**
     * Stages up to this number take their title from SECTOR_TITLES and use the first boss HP
     * formula.
     */
    public static final int HANDCRAFTED_COUNT = 30;
    /**
     * The card ids also serve as indexes into the levels array passed to generateDraftChoices.
     */
    public static final int CARD_AEROBLAST = 0;
    public static final int CARD_SKY_LASER = 1;
    public static final int CARD_FIRE_DRONE = 2;
    public static final int CARD_LIGHTNING_COIL = 3;
    public static final int CARD_MISSILE_POD = 4;
    public static final int CARD_BASE_SHIELD = 5;

    public static class Biome {
        public final String name;
        /**
         * Each array is an RGB triple with components from 0 to 1.
         */
        public final float[] skyTop, skyHorizon, fortressRgb, accentRgb, moonRgb;
        public Biome(String name, float[] skyTop, float[] skyHorizon, float[] fortressRgb, float[] accentRgb, float[] moonRgb) {
            this.name = name; this.skyTop = skyTop; this.skyHorizon = skyHorizon;
            this.fortressRgb = fortressRgb; this.accentRgb = accentRgb; this.moonRgb = moonRgb;
        }
    }

    /**
     * Stage n uses BIOMES[(n-1)%5], so stage 6 returns to the first biome and stage 7 uses the
     * second.
     */
    public static final Biome[] BIOMES = new Biome[] {
            new Biome("TWILIGHT CITADEL", new float[]{0.05f,0.06f,0.16f}, new float[]{0.22f,0.16f,0.36f}, new float[]{0.14f,0.16f,0.24f}, new float[]{0.2f,0.84f,1.0f}, new float[]{0.92f,0.95f,1.0f}),
            new Biome("CRIMSON MOON ORBIT", new float[]{0.12f,0.03f,0.09f}, new float[]{0.44f,0.13f,0.18f}, new float[]{0.18f,0.12f,0.16f}, new float[]{1.0f,0.45f,0.18f}, new float[]{1.0f,0.62f,0.48f}),
            new Biome("ION STORM SECTOR", new float[]{0.03f,0.09f,0.22f}, new float[]{0.09f,0.3f,0.52f}, new float[]{0.12f,0.18f,0.28f}, new float[]{0.22f,0.96f,0.86f}, new float[]{0.78f,0.96f,1.0f}),
            new Biome("SOLAR ECLIPSE", new float[]{0.1f,0.06f,0.04f}, new float[]{0.42f,0.22f,0.08f}, new float[]{0.16f,0.14f,0.13f}, new float[]{1.0f,0.78f,0.22f}, new float[]{1.0f,0.86f,0.46f}),
            new Biome("NEBULA BASTION", new float[]{0.08f,0.04f,0.2f}, new float[]{0.28f,0.14f,0.48f}, new float[]{0.15f,0.14f,0.26f}, new float[]{0.74f,0.42f,1.0f}, new float[]{0.88f,0.82f,1.0f})
    };

    public static class MeteorUnit {
        public static final int TYPE_ROCK = 0, TYPE_CRYSTAL = 1, TYPE_FRAGMENT = 2, TYPE_MONOLITH_BOSS = 3;
        public float x,y,z,vx,vy,vz,radius,scale,rotX,rotY,rotZ,spinX,spinY,spinZ,spawnDelay;
        public int hp,maxHp,type,waveIndex,rewardCoins;
        public boolean isCrystal,isBoss,isFragment,spawned=false,dead=false;
        public float hitFlash=0f,burnTimer=0f;
        public boolean splitDone=false;
        public MeteorUnit(float x,float y,float z,float vx,float vy,int hp,int t,int w,float delay,Random r){
            // HP is raised to at least 4 and starts full. vz is always 0.
            this.x=x;this.y=y;this.z=z;this.vx=vx;this.vy=vy;this.vz=0f;this.maxHp=Math.max(4,hp);this.hp=this.maxHp;
            this.type=t;this.isBoss=t==TYPE_MONOLITH_BOSS;this.isCrystal=t==TYPE_CRYSTAL;this.isFragment=t==TYPE_FRAGMENT;
            this.waveIndex=w;this.spawnDelay=delay;this.rotX=r.nextFloat()*360f;this.rotY=r.nextFloat()*360f;this.rotZ=r.nextFloat()*360f;
            float rr=isBoss?22f:(isCrystal?75f:55f);
            // Each spin component is uniform in (-rr, rr): ±22 for bosses, ±75 for crystals and
            // ±55 otherwise.
            this.spinX=(r.nextFloat()-.5f)*2f*rr;this.spinY=(r.nextFloat()-.5f)*2f*rr;this.spinZ=(r.nextFloat()-.5f)*2f*rr;
            if(t==TYPE_MONOLITH_BOSS){scale=1.65f;radius=1.25f;rewardCoins=6;}
            else if(t==TYPE_CRYSTAL){scale=.62f;radius=.50f;rewardCoins=2;}
            else if(t==TYPE_FRAGMENT){scale=.44f;radius=.36f;rewardCoins=1;}
            else {scale=.64f+r.nextFloat()*.24f;radius=scale/.72f*.54f;rewardCoins=1;}
        }
    }

    public static class StageData {
        public final int levelNumber;public final String title;public final Biome biome;public final int totalWaves,totalEnemies;
        public final List<MeteorUnit> meteors;public final boolean hasBoss;
        /**
         * totalEnemies counts the list at construction, boss included, and does not follow later
         * changes to the list.
         */
        public StageData(int n,String t,Biome b,int w,List<MeteorUnit> m,boolean boss){levelNumber=n;title=t;biome=b;totalWaves=w;meteors=m;totalEnemies=m.size();hasBoss=boss;}
    }

    public static class DraftCard {
        public final int type,level,targetLevel,accentColor;public final String title,subtitle,badge,iconName;
        /**
         * level and targetLevel are both set to target.
         */
        public DraftCard(int type,String title,String subtitle,String badge,String iconName,int target,int accent){this.type=type;this.title=title;this.subtitle=subtitle;this.badge=badge;this.iconName=iconName;this.targetLevel=target;this.level=target;this.accentColor=accent;}
    }

    private static final String[] SECTOR_TITLES = new String[]{"LUNAR OUTPOST","TWILIGHT RAMPART","ASHEN BELT","SHARD FALL","IRON HORIZON","CRATER GATE","STARLIT SPIRE","RED DRIFT","SOLAR WATCH","MONOLITH RIDGE","ION FRONTIER","ECLIPSE BASTION","COMET CORRIDOR","NOVA RAMPART","OBSIDIAN RING","VORTEX WATCH","TITAN ROCKFALL","CRIMSON ZENITH","AETHER SHIELD","OMEGA APPROACH","PULSAR WALL","FLARE CITADEL","METEOR TEMPEST","DARK ORBIT","CRYSTAL ABYSS","STARFALL CREST","APOGEE FORTRESS","HYPERION LINE","CATACLYSM SKY","FINAL MONOLITH"};

    public static StageData buildStage(int stage){
        // lvl is at least 1. The fixed seed gives each level the same layout and the same random
        // sequence every time it is built.
        int lvl=Math.max(1,stage);Random r=new Random((lvl*7919L)+1337L);Biome b=BIOMES[(lvl-1)%BIOMES.length];
        // Levels 1–2 have 3 waves, levels 3–10 have 4, and later levels have 5.
        String title=lvl<=HANDCRAFTED_COUNT?SECTOR_TITLES[lvl-1]:("DEEP ORBIT "+lvl);int waves=lvl<=2?3:(lvl<=10?4:5);List<MeteorUnit> m=new ArrayList<>();
        // sp grows by 0.042 per level, up to 2.65 from level 41 on. hpm is 1.0 at level 1 and 1.42
        // at level 2 (0.34 + 1 + 0.08).
        float sp=1f+Math.min(1.65f,(lvl-1)*.042f),hpm=(float)((lvl-1)*.34+1.0+Math.pow(Math.max(0,lvl-1),1.25)*.08);
        // Wave size is 5 + min(10, lvl/2) + 2w; level 4, wave 0 gives 7 meteors spread over dl =
        // 9.44. From level 2, indexes with i%4==2 are crystals, and from wave 2 on, others have a
        // 28% chance. The short-circuit skips that draw, which shifts the random sequence. A
        // level-1 rock in wave 0 has 26 HP. The boss at level 1 gets round(178 × 1.08) = 192 HP,
        // and at level 31 it gets 5338 + 185 + 32 = 5555.
        for(int w=0;w<waves;w++){int count=5+Math.min(10,lvl/2)+w*2;float dl=6.5f+Math.min(5f,count*.42f);for(int i=0;i<count;i++){int type=(lvl>=2&&i%4==2)||(w>=2&&r.nextFloat()<.28f)?MeteorUnit.TYPE_CRYSTAL:MeteorUnit.TYPE_ROCK;float x=-3.05f+r.nextFloat()*6.1f,y=14.3f+r.nextFloat()*1.4f,z=-.35f+r.nextFloat()*.7f,vx=-x*.055f+(r.nextFloat()-.5f)*.32f,vy=-((type==MeteorUnit.TYPE_CRYSTAL?2.15f:1.42f)+r.nextFloat()*.45f)*sp*(1f+w*.06f);int hp=Math.round((type==MeteorUnit.TYPE_CRYSTAL?16:26)*hpm*(1f+w*.16f));float delay=(float)i/Math.max(1,count)*dl+r.nextFloat()*.45f;m.add(new MeteorUnit(x,y,z,vx,vy,hp,type,w,delay,r));}if(w==waves-1){float x=(r.nextFloat()-.5f)*2.2f;m.add(new MeteorUnit(x,15.1f,.15f,-x*.04f,-(.86f+Math.min(.65f,lvl*.018f)),lvl<=HANDCRAFTED_COUNT?Math.round((130+lvl*48)*(1f+lvl*.08f)):Math.round(5338+(lvl-30)*185f+(float)Math.pow(lvl-30,1.12)*32f),MeteorUnit.TYPE_MONOLITH_BOSS,w,Math.max(2.2f,dl*.52f),r));}}
        // hasBoss is always true, since every stage adds a boss in its final wave.
        return new StageData(lvl,title,b,waves,m,true);
    }

    /**
     * Aeroblast is offered below level 6 and the other weapons below 5, each at its next level t.
     * The shield card is always in the pool, so the result is never empty; with every weapon
     * maxed, only the shield card is returned. A ratio below 0.85 changes the shield subtitle, and
     * below 0.60 the shield card is taken first, before the shuffled remainder fills up to three.
     * levels needs at least six entries.
     */
    public static List<DraftCard> generateDraftChoices(int[] levels,float ratio,Random rng){List<DraftCard> p=new ArrayList<>();if(levels[CARD_AEROBLAST]<6){int t=levels[CARD_AEROBLAST]+1;p.add(new DraftCard(CARD_AEROBLAST,"AEROBLAST CANNON",t<=2?"Twin barrels +25% shell dmg":(t+"-barrel spread & +25% dmg"),"LV "+t,"icon_aeroblast",t,0xFF38BDF8));}if(levels[CARD_SKY_LASER]<5){int t=levels[CARD_SKY_LASER]+1;p.add(new DraftCard(CARD_SKY_LASER,"SKY GUARD LASER",t==1?"Deploy auto-tracking orbital beam":"Beam intensity & sweep speed +35%",t==1?"NEW":"LV "+t,"icon_skylaser",t,0xFF22D3EE));}if(levels[CARD_FIRE_DRONE]<5){int t=levels[CARD_FIRE_DRONE]+1;p.add(new DraftCard(CARD_FIRE_DRONE,"FIRE DRONE",t==1?"Launch orbiting plasma fire drone":"Extra drone / rapid scorch bolts",t==1?"NEW":"LV "+t,"icon_firedrone",t,0xFFF97316));}if(levels[CARD_LIGHTNING_COIL]<5){int t=levels[CARD_LIGHTNING_COIL]+1;p.add(new DraftCard(CARD_LIGHTNING_COIL,"LIGHTNING COIL",t==1?"Arc purple bolts across 3 meteors":"Chain +"+(2+t)+" targets & high voltage",t==1?"NEW":"LV "+t,"icon_lightning",t,0xFFA855F7));}if(levels[CARD_MISSILE_POD]<5){int t=levels[CARD_MISSILE_POD]+1;p.add(new DraftCard(CARD_MISSILE_POD,"HOMING MISSILE",t==1?"Guided warheads with AoE blast":"Salvo +"+t+" missiles & blast radius",t==1?"NEW":"LV "+t,"icon_missilepod",t,0xFFF43F5E));}p.add(new DraftCard(CARD_BASE_SHIELD,"AEGIS OVERDRIVE",ratio<.85f?"Restore +35% Bastion HP & +55% Overdrive":"+15% Max Shield & +65% Overdrive","BOOST","icon_shield",levels[CARD_BASE_SHIELD]+1,0xFFFACC15));Collections.shuffle(p,rng);List<DraftCard> out=new ArrayList<>(3);if(ratio<.60f){for(int i=0;i<p.size();i++)if(p.get(i).type==CARD_BASE_SHIELD){out.add(p.remove(i));break;}}for(int i=0;i<p.size()&&out.size()<3;i++)out.add(p.get(i));return out;}
}
