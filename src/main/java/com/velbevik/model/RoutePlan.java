/*
 * Holds one day's points of interest with per-type counts, reorders them into a short visiting
 * sequence and splits them into buckets keyed by DateUtils values. addPoint and removePoint keep
 * typeCounts in step with points. optimizeRoute rewrites points in place: it clusters nearby
 * points, orders the clusters from origin, orders points inside each cluster, then swaps
 * neighbours. groupPoints, also reached through update, reads points to rebuild pointsByType, so
 * it must run after optimizeRoute for the buckets to follow the optimized order.
 */
package com.velbevik.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.mapsforge.a.a.a;

import com.velbevik.common.DateUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;

public final class RoutePlan
{
   /**
    * Rebuilt from scratch by groupPoints, and each list holds the same Poi objects as points.
    */
   public HashMap<DateUtils, ArrayList<Poi>> pointsByType;
   /**
    * May be null. The origin-distance helpers then return 1E08, which exceeds the 1000000 starting
    * minimum in optimizeRoute, so origin-based picks fall back to index 0.
    */
   a origin;
   public double totalDistance;
   public DateUtils type;
   public Date date;
   public Integer dayNumber;
   public ArrayList<Poi> points;
   /**
    * Updated only by addPoint and removePoint, so editing points directly leaves these counts
    * stale.
    */
   public TypeCounts typeCounts;

   public RoutePlan(a origin, int dayNumber,
                    double totalDistance, Date date, DateUtils type)
   {
      this.dayNumber = dayNumber;
      this.origin = origin;
      this.totalDistance = totalDistance;
      this.type =type;
      this.date = date;
      points = new ArrayList();
      pointsByType = new HashMap<DateUtils, ArrayList<Poi>>();
      typeCounts=new TypeCounts();
   }

   public final void addDistance(double distance)
   {
      totalDistance +=distance;
   }

   public final void addPoint(Poi elem)
   {
      // A point added twice is appended and counted twice.
      int typeId=elem.typeId;
      typeCounts.put(typeId,typeCounts.countOf(typeId) + 1);
      points.add(elem);
   }

   public final void removePoint(Poi elem)
   {
      // The point must be in the list: indexOf matches by equals, and the count is lowered before
      // the removal.
      int typeId=elem.typeId;
      typeCounts.put(typeId,typeCounts.countOf(typeId) - 1);
      int indexOf=points.indexOf(elem);
      points.remove(indexOf);
   }

   public final void optimizeRoute()
   {
      // Also keeps groups.get(0) below from running on an empty list.
      if(points.size()==0){
         return;
      }
      ArrayList<ArrayList<Poi>> groups=new ArrayList();

      AppUtils.logDebug();

      // Greedy clustering in input order: a point joins the group holding its nearest member if
      // that distance is at most 500, else it starts a group. Ties go to the later group because
      // of <=. Example: A, then B 300 from A, then C 600 from B gives [A,B] and [C].
      for(Poi p:points)
      {
         double minDistance=500.0;
         int minIndex=-1;
         int i=0;
         for(ArrayList<Poi> g:groups)
         {
            // Members at exactly p's coordinates are ignored, so a group holding only such points
            // reports 1E08 and p does not join it.
            double dist=minDistanceToGroup(p,g);
            if(dist<=minDistance)
            {
               minDistance=dist;
               minIndex=i;
            }
            i++;
         }
         if(minIndex==-1)
         {
            ArrayList<Poi> group=new ArrayList();
            group.add(p);
            groups.add(group);
         }
         else
            groups.get(minIndex).add(p);
      }

      // Greedy assignment can leave groups within 500 of each other, so they are merged until no
      // pair qualifies. Both breaks stop the for-each loops right after groups.remove, which would
      // otherwise throw ConcurrentModificationException, and the scan restarts.
      boolean merge=true;
      while(merge)
      {
         merge=false;
         for(ArrayList<Poi> g1:groups)
         {
            for(ArrayList<Poi> g2:groups)
            {
               if(g1!=g2 && minDistanceBetweenGroups(g1,g2)<=500.0)
               {
                  g1.addAll(g2);
                  groups.remove(g2);
                  merge=true;
                  break;
               }
            }
            if(merge)
               break;
         }
      }

      ArrayList<ArrayList<Poi>> result=new ArrayList<ArrayList<Poi>>();
      // Up to four groups use nearest-neighbour order: first the group closest to origin, then
      // each time the group closest to the last one chosen.
      if(groups.size()<=4)
      {
         double minDist=1000000.0;
         int minIndex=-1;
         for(int i=0;i<groups.size();i++)
         {
            double dist=minDistanceFromOrigin(origin,groups.get(i));
            if(dist<minDist)
            {
               minDist=dist;
               minIndex=i;
            }
         }
         if(minIndex==-1) minIndex=0;
         result.clear();
         result.add(groups.get(minIndex));
         groups.remove(minIndex);

         while(groups.size()>0)
         {
            minDist=1000000.0;
            minIndex=-1;
            for(int i=0;i<groups.size();i++)
            {
               double dist=minDistanceBetweenGroups(result.get(result.size()-1),groups.get(i));
               if(dist<minDist)
               {
                  minDist=dist;
                  minIndex=i;
               }
            }
            if(minIndex==-1) minIndex=0;
            result.add(groups.get(minIndex));
            groups.remove(minIndex);
         }
         groups.clear();
      }
      else
      {
         // More groups use cheapest insertion on a round trip from origin. A middle slot between a
         // and b costs d(a,g)+d(g,b)-d(a,b), and the ends use origin in place of the missing
         // neighbour. Example: a-b 400, a-g 100, g-b 350 costs 50.
         result.clear();
         result.add(groups.get(0));
         groups.remove(0);
         for(ArrayList<Poi> g:groups)
         {
            double minDist=1000000.0;
            int minIndex=-1;
            for(int i=0;i<=result.size();i++)
            {
               if(i==0)
               {
                  double dist=-minDistanceFromOrigin(origin,result.get(0))+minDistanceFromOrigin(origin,g)+minDistanceBetweenGroups(g,result.get(0));
                  if(dist<minDist)
                  {
                     minDist=dist;
                     minIndex=i;
                  }
               }
               else if(i==result.size())
               {
                  double dist=-minDistanceFromOrigin(origin,result.get(result.size()-1))+minDistanceFromOrigin(origin,g)+minDistanceBetweenGroups(g,result.get(result.size()-1));
                  if(dist<minDist)
                  {
                     minDist=dist;
                     minIndex=i;
                  }
               }
               else
               {
                  double dist=-minDistanceBetweenGroups(result.get(i-1),result.get(i))+minDistanceBetweenGroups(result.get(i-1),g)+minDistanceBetweenGroups(g,result.get(i));
                  if(dist<minDist)
                  {
                     minDist=dist;
                     minIndex=i;
                  }
               }
            }
            if(minIndex==-1) minIndex=0;
            result.add(minIndex,g);
         }

         // A second insertion pass replays the groups in the order the first pass produced, now
         // with every group's neighbours known.
         groups.clear();
         groups.addAll(result);
         result.clear();
         result.add(groups.get(0));
         groups.remove(0);
         for(ArrayList<Poi> g:groups)
         {
            double minDist=1000000.0;
            int minIndex=-1;
            for(int i=0;i<=result.size();i++)
            {
               if(i==0)
               {
                  double dist=-minDistanceFromOrigin(origin,result.get(0))+minDistanceFromOrigin(origin,g)+minDistanceBetweenGroups(g,result.get(0));
                  if(dist<minDist)
                  {
                     minDist=dist;
                     minIndex=i;
                  }
               }
               else if(i==result.size())
               {
                  double dist=-minDistanceFromOrigin(origin,result.get(result.size()-1))+minDistanceFromOrigin(origin,g)+minDistanceBetweenGroups(g,result.get(result.size()-1));
                  if(dist<minDist)
                  {
                     minDist=dist;
                     minIndex=i;
                  }
               }
               else
               {
                  double dist=-minDistanceBetweenGroups(result.get(i-1),result.get(i))+minDistanceBetweenGroups(result.get(i-1),g)+minDistanceBetweenGroups(g,result.get(i));
                  if(dist<minDist)
                  {
                     minDist=dist;
                     minIndex=i;
                  }
               }
            }
            if(minIndex==-1) minIndex=0;
            result.add(minIndex,g);
         }
         groups.clear();
      }

      // Swap improvement on group order with the first group fixed, since i starts at 1. Each swap
      // is tried and undone while the cost origin-first, origin-last plus consecutive gaps is
      // recomputed. The best improving swap is applied, and the search repeats until none helps.
      if(result.size()>2)
      {
         boolean change=true;
         while(change)
         {
            double oldDist=minDistanceFromOrigin(origin,result.get(0))+minDistanceFromOrigin(origin,result.get(result.size()-1));
            for(int k=0;k<result.size()-1;k++)
               oldDist+=minDistanceBetweenGroups(result.get(k),result.get(k+1));
            change=false;
            int minI=-1;
            int minJ=-1;
            for(int i=1;i<result.size()-1;i++)
               for(int j=i+1;j<result.size();j++)
               {
                  swapElements(result,i,j);
                  double dist=minDistanceFromOrigin(origin,result.get(0))+minDistanceFromOrigin(origin,result.get(result.size()-1));
                  for(int k=0;k<result.size()-1;k++)
                     dist+=minDistanceBetweenGroups(result.get(k),result.get(k+1));
                  if(dist<oldDist)
                  {
                     minI=i;
                     minJ=j;
                     oldDist=dist;
                     change=true;
                  }
                  swapElements(result,i,j);
               }
            if(change)
            {
               swapElements(result,minI,minJ);
               AppUtils.logDebug();
            }
         }
      }

      AppUtils.logDebug();

      AppUtils.logDebug();

      AppUtils.logDebug();

      // Groups are handled in route order, so each one starts near the already-reordered last
      // point of the previous group.
      for(int i=0;i<result.size();i++)
      {
         AppUtils.logDebug();

         ArrayList<Poi> g=result.get(i);

         // Looking for the nearest point for origin points and point of previous group
         int minIndex=-1;
         double minDist=1000000.0;
         int k=0;
         for(Poi p:g)
         {
            if(i==0)
            {
               double dist=p.distanceTo(origin);
               if(dist<minDist)
               {
                  minIndex=k;
                  minDist=dist;
               }
            }
            else
            {
               double dist=p.distanceTo(result.get(i-1).get(result.get(i-1).size()-1));
               if(dist<minDist)
               {
                  minIndex=k;
                  minDist=dist;
               }
            }
            k++;
         }

         // The entry point moves to the front: the one nearest origin for the first group,
         // otherwise the one nearest the previous group's last point.
         if(minIndex!=-1)
         {
            Poi poi=g.get(minIndex);
            g.remove(minIndex);
            g.add(0,poi);
         }

         // An exit point, chosen among non-first points, moves to the end. For the last group it
         // is the point farthest from origin (start 0, >). For the others it is the point nearest
         // the next group (start 1000000, <).
         if(g.size()>2)
         {
            AppUtils.logDebug();

            // Looking for the point nearest to the next group, or the furthest from origin for the last group
            double maxDist;
            if(i==result.size()-1)
               maxDist=0;
            else
               maxDist=1000000.0;

            int maxIndex=-1;
            int index=0;
            for(Poi p:g)
            {
               if(index!=0)
               {
                  if(i==result.size()-1)
                  {
                     double dist=p.distanceTo(origin);
                     if(dist>maxDist)
                     {
                        maxIndex=index;
                        maxDist=dist;
                     }
                  }
                  else
                  {
                     double dist=minDistanceToGroup(p,result.get(i+1));
                     if(dist<maxDist)
                     {
                        maxIndex=index;
                        maxDist=dist;
                     }
                  }
               }
               index++;
            }

            if(maxIndex!=-1)
            {
               Poi p=g.get(maxIndex);
               g.remove(maxIndex);
               g.add(p);
               AppUtils.logDebug();
            }
         }

         // Only interior points are swapped (p from 1, q up to size-2), so entry and exit stay
         // put. The cost is the open path length within the group.
         if(g.size()>3)
         {
            boolean change=true;
            while(change)
            {
               double oldDist=0.0;
               for(int p=0;p<g.size()-1;p++)
                  oldDist+=g.get(p).distanceTo(g.get(p+1));
               change=false;
               int minP=-1;
               int minQ=-1;
               for(int p=1;p<g.size()-2;p++)
                  for(int q=p+1;q<g.size()-1;q++)
                  {
                     if(q!=p)
                     {
                        swapElements(g,p,q);
                        double dist=0.0;
                        for(int r=0;r<g.size()-1;r++)
                           dist+=g.get(r).distanceTo(g.get(r+1));
                        if(dist<oldDist)
                        {
                           minP=p;
                           minQ=q;
                           oldDist=dist;
                           change=true;
                        }
                        swapElements(g,p,q);
                     }
                  }
               if(change)
                  swapElements(g,minP,minQ);
            }
         }

         // Optimization for winding routes
         boolean change=true;
         // Point p at index 2 or later moves to index q, just before q, when it lies closer to q
         // than half the leg q to q+1. Example: a leg of 800 and p 300 from q qualifies, since 300
         // < 400. q is never 0, and the i!=1 test skips the second group entirely. The pass
         // repeats while any move happened.
         while(change)
         {
            int n=g.size();
            int minP=0;
            int minQ=0;
            change=false;
            for(int p=2;p<n;p++)
            {
               double nearestDist=1000000.0;
               for(int q=0;q<=p-2;q++)
               {
                  if(i!=1 && q!=0)
                  {
                     double dist=g.get(p).distanceTo(g.get(q));
                     if(dist<g.get(q).distanceTo(g.get(q+1))/2 && dist<nearestDist)
                     {
                        nearestDist=dist;
                        minP=p;
                        minQ=q;
                     }
                  }
               }
               // nearestDist is reset for each p, so this fires only when this p found a q; minP
               // and minQ then hold that pair.
               if(nearestDist<1000000.0)
               {
                  Poi poi=g.get(minP);
                  g.remove(minP);
                  g.add(minQ,poi);
                  change=true;
                  AppUtils.logDebug();
               }
            }
         }
      }

      points.clear();

      for(ArrayList<Poi> g:result)
         points.addAll(g);
      result.clear();
      // Adjacent pairs (i, i+1) are checked from index 1, so the first point stays first. The gain
      // is prev-i plus j-next minus prev-j minus i-next, with next being origin for the last pair.
      // Example: 500+400-200-300 = 400 > 0, so they swap. The pass repeats until a full pass makes
      // no swap.
      boolean change=true;
      while(change)
      {
         change=false;
         for(int i=1;i<points.size()-1;i++)
         {
            int j=i+1;
            double dist=0.0;
            if(i!=0)
               dist+=points.get(i).distanceTo(points.get(i-1))-
                  points.get(j).distanceTo(points.get(i-1));
            else
               dist+=points.get(i).distanceTo(origin)-
                  points.get(j).distanceTo(origin);
            if(j!=points.size()-1)
               dist+=points.get(j).distanceTo(points.get(j+1))-
                  points.get(i).distanceTo(points.get(j+1));
            else
               dist+=points.get(j).distanceTo(origin)-
                  points.get(i).distanceTo(origin);
            if(dist>0)
            {
               swapElements(points,j,i);
               change=true;
            }
         }
      }
   }

   /**
    * Skips members with exactly p's latitude and longitude, p itself included. Returns 1E08 for a
    * null p or when nothing is measured.
    */
   private static double minDistanceToGroup(Poi p,ArrayList<Poi> group)
   {
      double minDist=1E08;
      if(p!=null)
      {
         for(Poi elem:group)
         {
            boolean alreadyInGroup=(elem!=null && elem.getLatitude()==p.getLatitude() && elem.getLongitude()==p.getLongitude());
            if(!alreadyInGroup)
               minDist=Math.min(p.distanceTo(elem),minDist);
         }
      }
      return minDist;
   }

   /**
    * Minimum over all cross pairs, or 1E08 if either group is empty.
    */
   private static double minDistanceBetweenGroups(ArrayList<Poi> group1,ArrayList<Poi> group2)
   {
      double minDist=1E08;

      for(Poi p1:group1)
         for(Poi p2:group2)
            minDist=Math.min(p1.distanceTo(p2),minDist);
      return minDist;
   }

   /**
    * Uses MapUtils.distanceMeters on raw coordinates and skips any poi equal to origin.
    */
   private static double minDistanceFromOrigin(a origin,ArrayList<Poi> group)
   {
      double minDist = 1E08;

      if (origin != null)
      {
         for (Poi poi : group)
            if (!origin.equals(poi))
               minDist = Math.min(MapUtils.distanceMeters(origin.getLatitude(), origin.getLongitude(), poi.getLatitude(), poi.getLongitude()), minDist);
      }

      return minDist;
   }

   /**
    * Out-of-range indexes make this a no-op.
    */
   private static <T> void swapElements(List<T> l,int i,int j)
   {
      if(i<0 || i>=l.size() || j<0 || j>=l.size())
         return;
      T _i=l.get(i);
      T _j=l.get(j);
      l.set(j,_i);
      l.set(i,_j);
   }

   public final void update()
   {
      groupPoints();
   }

   /**
    * For a specific type, one bucket gets every point. For ALL, points are dealt in list order
    * into the selectable values in declaration order. A shared cursor k lets each bucket continue
    * where the previous one stopped.
    */
   public final void groupPoints()
   {
      pointsByType.clear();
      if (type!=DateUtils.ALL)
      {
         pointsByType.put(type, new ArrayList());
         pointsByType.get(type).addAll(points);
      }
      else
      {
         int nf = 0;
         DateUtils[] seocs = DateUtils.values();
         int nbPoints=0;
         for(Poi point:points)
            nbPoints+=point.weight;
         for (DateUtils e : seocs) {
            if (e.selectable) {
               nf++;
            }
         }

         int as = points.size();
         ArrayList<Integer> pois = new ArrayList<Integer>();
         int k = 0;
         // Targets are ceilings of an even split. Example: 10 points of weight 1 and 3 selectable
         // values give maxlength 4 and maxnb 4. The first bucket stops at the fifth point (size 4,
         // nb 4, 4+1 >= 4), so the buckets hold 4, 4 and 2.
         int maxlength=(int)Math.ceil((double)as/(double)nf);
         int maxnb=(int)Math.ceil((double)nbPoints/(double)nf);
         for (DateUtils e1 : seocs) {
            if(e1.selectable)
            {
               if(!pointsByType.containsKey(e1))
                  pointsByType.put(e1, new ArrayList<Poi>());
               int nb=0;
               for (; k < as; k++) {
                  Poi v = points.get(k);
                  // A poiId already placed is skipped. A bucket also stops at maxPoints when that
                  // is 0 or more, and points left after the last selectable value go into no
                  // bucket.
                  if(!pois.contains(v.poiId)) {
                     if (pointsByType.get(e1).size() >= maxlength && nb>0 && nb + v.weight >= maxnb)
                        break;
                     if (e1.maxPoints>=0 && pointsByType.get(e1).size() >= e1.maxPoints)
                        break;
                     nb+=v.weight;
                     pointsByType.get(e1).add(v);
                     pois.add(v.poiId);
                  }
               }
            }
         }

         pois.clear();
      }
   }

   /**
    * Nearest distance to any other point (by equals) or to origin when set, or 1E08 if there is
    * nothing to compare.
    */
   public final double minDistanceToOthers(Poi p)
   {
      double minDist=1E08;
      for(Poi e:points)
      {
         if(!p.equals(e))
            minDist=Math.min(p.distanceTo(e),minDist);
      }
      return origin!=null?Math.min(p.distanceTo(origin),minDist):minDist;
   }

   /**
    * Mirror of minDistanceToOthers, returning 0.0 when there is nothing to compare.
    */
   public final double maxDistanceToOthers(Poi p)
   {
      double maxDist=0.0;
      for(Poi e:points)
      {
         if(!p.equals(e))
            maxDist=Math.max(p.distanceTo(e),maxDist);
      }
      return origin!=null?Math.max(p.distanceTo(origin),maxDist):maxDist;
   }
}
