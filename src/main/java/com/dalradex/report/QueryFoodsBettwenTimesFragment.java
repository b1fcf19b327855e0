/*
 * Fetches sales records for a start/stop date range from the server, totals them per food name,
 * and shows and prints a report grouped by food type. newInstance stores the range and title as
 * arguments, onCreate reads them back, and onCreateView builds the view, wires the print button
 * and starts a QueryBillTask. The task parses the response into food-list and combo-list strings
 * and merges them into one PrintItem per name. Its onPostExecute then fills the layout and
 * printwriteBuffer, which the print button later submits.
 */
package com.dalradex.report;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.server.WebPostAndroidWorker;
import com.dalradex.structs.FoodItem;
import com.dalradex.structs.FtypeItem;
import com.dalradex.structs.PrintItem;
import com.dalradex.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryFoodsBettwenTimesFragment extends Fragment
{
	private TextView tv_todaysaleView=null;
	private LinearLayout main_listLayout=null;
	private LayoutInflater factory=null;
	/**
	 * Request code sent as the first query parameter in onCreateView.
	 */
	private final static String QUERYFOODS="query-foods-by-dt3";
	private TextView tv_hejicounts=null;
	private TextView tv_hejimoney=null;
	private TextView tv_printfoodreports=null;
	
	/**
	 * These three values are null when the fragment has no arguments, and string concatenation
	 * then puts the text "null" into the query and the title.
	 */
	private String startdtString=null;
	private String stopdtString=null;
	private String titleString=null;
	
	/**
	 * Built only in onPostExecute and only when at least one food was totalled; while it is null
	 * the print button does nothing.
	 */
	private StringBuffer printwriteBuffer=null;
		
    /**
     * The keys used here must match the ones onCreate reads; passing them as fragment arguments
     * keeps them across fragment recreation.
     */
    static QueryFoodsBettwenTimesFragment newInstance(String startdt,String stopdt,String title)
    {
    	QueryFoodsBettwenTimesFragment qfbt = new QueryFoodsBettwenTimesFragment();
    	Bundle args = new Bundle();
        args.putString("startdt", startdt);
        args.putString("stopdt", stopdt);
        args.putString("title", title);
        qfbt.setArguments(args);
        return qfbt;
    }

   
   @Override
    public void onCreate(Bundle savedInstanceState)
    {					
		super.onCreate(savedInstanceState);
		 startdtString = getArguments() != null ? getArguments().getString("startdt") : null;
		 stopdtString = getArguments() != null ? getArguments().getString("stopdt") : null;
		 titleString = getArguments() != null ? getArguments().getString("title") : null;
    }
  
    @Override    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)    
    {    	
    	View root = inflater.inflate(R.layout.reports_foods_times, null);
    	tv_todaysaleView=(TextView)root.findViewById(R.id.tv_todaysale);
    	// Used later by appOneFoodTypeToViewLayout and addItemToTablelayout to inflate group and
    	// row views.
    	factory = LayoutInflater.from(this.getActivity());
    	main_listLayout=(LinearLayout)root.findViewById(R.id.choose_list_layout);
    	tv_hejicounts=(TextView)root.findViewById(R.id.tv_hejicounts);
    	tv_hejimoney=(TextView)root.findViewById(R.id.tv_hejiprice);   
    	tv_printfoodreports=(TextView)root.findViewById(R.id.tv_printfoodreports);
    	tv_printfoodreports.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Printing runs only on the main device with a non-null jabberserver; on the main
				// device without one the click is silently ignored.
				if(printwriteBuffer!=null)
				{					
					if(GlobalVar._is_maindevice)
					{
					if(GlobalVar.jabberserver!=null)
					{
						// The whole report text built in onPostExecute is submitted as one print
						// job.
						GlobalVar.jabberserver.gotoBillPrintTask(QueryFoodsBettwenTimesFragment.this.getActivity(), printwriteBuffer.toString());
						Log.d("ServeOneJabber","一个查询菜品报表打印机任务投入到队列");
						AlertDialog pardialog =new AlertDialog.Builder(QueryFoodsBettwenTimesFragment.this.getActivity())
				    							.setMessage("报表打印任务已提交!") 	
				    							.setPositiveButton(R.string.okay,null)
				    							.create();
						pardialog.setCanceledOnTouchOutside(true);
						pardialog.show();			
					}					
					}
					else
					{						
						Toast.makeText(QueryFoodsBettwenTimesFragment.this.getActivity(), "请在主机上打印!", Toast.LENGTH_SHORT).show();
					}
				}					
			}
    	});
    	// A new query starts on every view creation; the parameters are concatenated in the order
    	// code, phone, startdt, stopdt.
    	new QueryBillTask().execute("code="+QUERYFOODS+"&phone="+GlobalVar.current_phone+"&startdt="+startdtString+"&stopdt="+stopdtString);
    	tv_todaysaleView.setText(titleString+"\n[" +startdtString+" 至 "+stopdtString+"]");    	
        return root;
    }  
    
	/**
	 * Inflates a group header showing the type name and its subtotals, appends it to
	 * main_listLayout, and returns the inner table that addItemToTablelayout fills. Values use two
	 * decimals, so 3.5 shows as "3.50".
	 */
	public LinearLayout appOneFoodTypeToViewLayout(String foodtypename,float typecounts,float typeprice) 
	{
		View typeview=factory.inflate(R.layout.reports_foodtype_item, null);
		TextView tv_typeString=(TextView)typeview.findViewById(R.id.tv_choosetypename);
		tv_typeString.setText(foodtypename);
		LinearLayout tbLayout=(LinearLayout)typeview.findViewById(R.id.tb_choosetypetable);
		TextView tv_typecounts=(TextView)typeview.findViewById(R.id.tv_xiaojicounts);
		tv_typecounts.setText(new DecimalFormat("0.00").format(typecounts));
		TextView tv_typemoney=(TextView)typeview.findViewById(R.id.tv_xiaojiprice);
		tv_typemoney.setText(new DecimalFormat("0.00").format(typeprice));
		main_listLayout.addView(typeview);
		return tbLayout;
	}
	
	/**
	 * Appends one food row to a table returned by appOneFoodTypeToViewLayout.
	 */
	public void addItemToTablelayout(LinearLayout layout,String name,float foodscounts,float foodprice)
	{
		View createview=factory.inflate(R.layout.reports_food_item, null);
		TextView tv_querylistfoodname=(TextView)createview.findViewById(R.id.tv_queryfood_foodname);
		TextView tv_querylistfoodcounts=(TextView)createview.findViewById(R.id.tv_queryfood_foodcounts);
		TextView tv_querylistfoodprice=(TextView)createview.findViewById(R.id.tv_queryfood_foodprice);
		tv_querylistfoodname.setText(name);		
		tv_querylistfoodcounts.setText(new DecimalFormat("0.00").format(foodscounts));
		tv_querylistfoodprice.setText(new DecimalFormat("0.00").format(foodprice));
		layout.addView(createview);
	}
	
	
	/**
	 * doInBackground fills hashfoodItems and sets loadFailed off the UI thread; onPostExecute then
	 * reads both on the UI thread.
	 */
	private class QueryBillTask extends AsyncTask<String, Void, Void>
	{
				
		/**
		 * Holds one entry per food name; diejiaOneFoodToOnlyList keeps this by matching on name
		 * itself rather than on set equality.
		 */
		private Set<PrintItem> hashfoodItems=new HashSet<PrintItem>();
		private boolean loadFailed=false;
	
	    @Override
	    protected void onPreExecute() 
	    {
	    	// Dismissed at the end of onPostExecute.
	    	ProgressDialogUtil.showProgressDialog(QueryFoodsBettwenTimesFragment.this.getActivity(), "正在查询数据...");	    
	    }
	    
		/**
		 * Searches linearly for an item with exactly the same name. On a match it adds to that
		 * item's count and price; otherwise it adds a new item. Example: ("Tea",2,10) then
		 * ("Tea",1,5) leaves one Tea with count 3 and price 15.
		 */
		private void diejiaOneFoodToOnlyList(String name,float counts,float price)
		{
			Iterator<PrintItem> captain=hashfoodItems.iterator();
			PrintItem tmpFoodItem=null;
			while(captain.hasNext())
			{
				tmpFoodItem=captain.next();
				if(name.compareTo(tmpFoodItem.getName())==0)
				{
					break;
				}
				tmpFoodItem=null;
			}
			if(tmpFoodItem!=null)
			{
				tmpFoodItem.setCounts(tmpFoodItem.getCounts()+counts);
				tmpFoodItem.setPrice(tmpFoodItem.getPrice()+price);
			}
			else
			{
				PrintItem foodItem=new PrintItem();
				foodItem.setName(name);
				foodItem.setCounts(counts);
				foodItem.setPrice(price);
				hashfoodItems.add(foodItem);
			}
		}
		
		
		/**
		 * Each food-list string is decoded into PrintItems and only foodtype 0 items are kept. A
		 * kept item is valued at count times unit price, so 2 at 12.5 gives 25. Combo entries are
		 * counted but always valued at zero.
		 */
		private void jiexiFoodListDatas(List<String> foodlists,List<String> combolists)
		{
			for(int i=0;i<foodlists.size();i++)
			{
				List<PrintItem> itemlist=GlobalVar.DecodeFoodListFromPaymentBill(foodlists.get(i));
				for(PrintItem foodItem:itemlist)
				{										
					// state -1: discarded, state 2: free of charge
					if(foodItem.getFoodtype()==0&&-1!=foodItem.getState())
					{
						float price=foodItem.getCounts()*foodItem.getPrice();
						if(2==foodItem.getState())
						{
							price=0.0f;
						}
						diejiaOneFoodToOnlyList(foodItem.getName(), foodItem.getCounts(), price);		
					}
				}				
			}
			
			for(int i=0;i<combolists.size();i++)
			{				
				// A combo string holds "name/count" entries joined by "//", so "A/1//B/2" adds A
				// with count 1 and B with count 2.
				String[] curcombolist=combolists.get(i).split("//");
				if(curcombolist.length>0)
				{
					for(int j=0;j<curcombolist.length;j++)//一个套餐中的所有商品
					{
						String[] combodfoods=curcombolist[j].split("/");				
						// An entry that does not split into exactly two parts is skipped.
						if(combodfoods.length==2)
						{					
							diejiaOneFoodToOnlyList(combodfoods[0], Float.parseFloat(combodfoods[1]),0.0f);
						}
					}
				}								
			}			
		}
		
		/**
		 * Returns the index of the first element with a smaller count, or the list size if there
		 * is none. Inserting there keeps the list in descending count order, with ties placed
		 * after existing equals. Example: counts [5,3,1] and foodCounts 3 gives 2, so the list
		 * becomes [5,3,3,1].
		 */
		private int getPosappendOnToListByOrderAsDesc(List<PrintItem> mPrintItemInfolist,float foodCounts)
		{
			int pos=mPrintItemInfolist.size();
			for(int i=0;i<mPrintItemInfolist.size();i++)
	    	{	    		
	    		if(foodCounts>mPrintItemInfolist.get(i).getCounts())
	    		{
	    			pos=i;
	    			break;
	    		}	    				    					    		
	    	}
			return pos;
		}
		
		
		 @Override  
		    protected void onPostExecute(Void unused) 
		    {  			 
			 // With nothing totalled, the totals show "0" and no print text is built.
			 if(hashfoodItems.size()<=0)
			 {
		    	tv_hejicounts.setText("0");
				tv_hejimoney.setText("0");
			 }
			 else
			 {
				 printwriteBuffer=new StringBuffer();
				 printwriteBuffer.append("菜品销售统计报表\n");
				 printwriteBuffer.append("日期:"+startdtString+"至"+stopdtString+"\n\n");
				 float totalcounts=0,totalmoney=0;
				 // Groups follow the order of GlobalVar.ftypeItems. A food whose type id matches
				 // none of them is shown in the unclassified group.
				 for(FtypeItem curftypeItem:GlobalVar.ftypeItems)
				 {
					 int curid=curftypeItem.getId();
					 List<PrintItem> curtypeItemList=new ArrayList<PrintItem>();					 
					 // Scans all totalled items once per type, looking each name up as a FoodItem
					 // to find its type id.
					 for(PrintItem foodItem:hashfoodItems)
					 {
						FoodItem fooItem=GlobalVar.getFoodItemByName(foodItem.getName());
						if(fooItem!=null&&fooItem.getFtypeid()==curid)
						{
							int pos=getPosappendOnToListByOrderAsDesc(curtypeItemList,foodItem.getCounts());	
							Log.d("com.dalradex.cnswy", "pos: ============= "+pos);
							curtypeItemList.add(pos, foodItem);
						}
					 }
					 // Types with no sold items are left out of both the screen and the printout.
					 if(curtypeItemList.size()>0)
					 {
						float curcounts=0.0f;
						float curprice=0.0f;
						for(int i=0;i<curtypeItemList.size();i++)
						{
							curcounts+=curtypeItemList.get(i).getCounts();
							curprice+=curtypeItemList.get(i).getPrice();
						}
						String typeName=curftypeItem.getName();
						printwriteBuffer.append("["+typeName+"]\n");
						LinearLayout curlayout=appOneFoodTypeToViewLayout(typeName, curcounts, curprice);
						for(int i=0;i<curtypeItemList.size();i++)
						{
							String name=curtypeItemList.get(i).getName();
							float counts=curtypeItemList.get(i).getCounts();
							float price=curtypeItemList.get(i).getPrice();
							addItemToTablelayout(curlayout, name, counts, price);
							String scounts=new DecimalFormat("0.00").format(counts);
							// The name and count go through GlobalVar.getEndSpaceString with
							// widths 16 and 8, followed by the price.
							printwriteBuffer.append(GlobalVar.getEndSpaceString(name,16)+GlobalVar.getEndSpaceString(scounts,8)+new DecimalFormat("0.00").format(price)+"\n");	
						}
						totalcounts+=curcounts;
						totalmoney+=curprice;						
						 printwriteBuffer.append("--------------------------------\n");
						 printwriteBuffer.append(GlobalVar.getEndSpaceString("小计：",16)+
								 				GlobalVar.getEndSpaceString(new DecimalFormat("0.00").format(curcounts),8)+new DecimalFormat("0.00").format(curprice)+"\n\n");
					 }					 
				 }
				 
				 // Names with no matching food item or no known type are collected into a
				 // separate unclassified group, which is printed last.
				 List<PrintItem> nullList=new ArrayList<PrintItem>();
				 // Unlike the typed groups, this group keeps the set's iteration order and is not
				 // sorted by count.
				 for(PrintItem foodItem:hashfoodItems)
				 {
					FoodItem fooItem=GlobalVar.getFoodItemByName(foodItem.getName());
					if(fooItem==null||GlobalVar.getFtypeItemByid(fooItem.getFtypeid())==null)
					{
						nullList.add(foodItem);
					}
				 }
				 
				 if(nullList.size()>0)
				 {
					float curcounts=0.0f;
					float curprice=0.0f;
					for(int i=0;i<nullList.size();i++)
					{
						curcounts+=nullList.get(i).getCounts();
						curprice+=nullList.get(i).getPrice();
					}
					String sfoodname="未分类菜品";
					printwriteBuffer.append("["+sfoodname+"]\n");
					LinearLayout curlayout=appOneFoodTypeToViewLayout(sfoodname, curcounts, curprice);
					for(int i=0;i<nullList.size();i++)
					{
						String name=nullList.get(i).getName();
						float counts=nullList.get(i).getCounts();
						float price=nullList.get(i).getPrice();
						addItemToTablelayout(curlayout, name,counts ,price);
						String scounts=new DecimalFormat("0.00").format(counts);
						int foodlen=name.length();
						// The print line uses tabs here, so names of at most four characters get
						// two tabs and longer names get one; "Soup" gets two.
						if(foodlen<=4)
						{
							printwriteBuffer.append(name+"\t\t"+scounts+"\t"+new DecimalFormat("0.00").format(price)+"\n");
						}
						else
						{
							printwriteBuffer.append(name+"\t"+scounts+"\t"+new DecimalFormat("0.00").format(price)+"\n");
						}
					}
					totalcounts+=curcounts;
					totalmoney+=curprice;						
					 printwriteBuffer.append("--------------------------------\n");
					 printwriteBuffer.append("小计： \t\t"+new DecimalFormat("0.00").format(curcounts)+"\t"+new DecimalFormat("0.00").format(curprice)+"\n\n");
				 }
				 
				// The grand totals are the sums of every group subtotal, the unclassified group
				// included.
				tv_hejicounts.setText(new DecimalFormat("0.00").format(totalcounts));
				tv_hejimoney.setText(new DecimalFormat("0.00").format(totalmoney));
				printwriteBuffer.append("合计： \t\t"+new DecimalFormat("0.00").format(totalcounts)+"\t"+new DecimalFormat("0.00").format(totalmoney)+"\n");
			 }
			 // Only a parse failure sets loadFailed; an "error" code from the server shows empty
			 // totals without this message, and the toast is skipped once the fragment is
			 // detached.
			 if(loadFailed && QueryFoodsBettwenTimesFragment.this.getActivity() != null)
			 {
				Toast.makeText(QueryFoodsBettwenTimesFragment.this.getActivity(), "查询数据失败!", Toast.LENGTH_SHORT).show();
			 }
		    	// The items are already copied into the views and printwriteBuffer by this point.
		    	hashfoodItems.clear();
		        ProgressDialogUtil.dismiss(); 	        
		    }
		 
		 @Override
		    protected void onCancelled() 
		    {
		        super.onCancelled();
		    }
	 
		@Override
		protected Void doInBackground(String... params) 
		{
			String code="";			
			// A null response is replaced by an empty string, which then fails parsing in the try
			// block below.
			String result=WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, params[0]);
			if(result==null)
			{
				result="";
			}
			List<String> foodlists=new ArrayList<String>();
			List<String> combolists=new ArrayList<String>();
			// Any parse failure, including an empty or null response, leaves both lists empty and
			// marks the load as failed so an error message is shown.
			try 
			{  
				JSONTokener jsonParser = new JSONTokener(result);  
				JSONObject mainObject = (JSONObject) jsonParser.nextValue();  
				code = mainObject.getString("code");   
				if(code.compareTo("success")==0) 
				{  
				    JSONArray countslist=mainObject.getJSONArray("contents");
				    for(int i=0;i<countslist.length();i++)
				    {
				    	JSONObject item=countslist.getJSONObject(i);
				    	// A missing or null state counts as 0, and records with a negative state
				    	// are dropped entirely.
				    	int state=0;
						if(!item.isNull("state"))
						{
				    		state=item.getInt("state");
						}
						if(state>=0)
						{
				    		// Both keys must be present; a missing one throws and, through the
				    		// catch, discards every record already collected.
				    		String foodlist=item.getString("foodlist");
				    		String combolist=item.getString("taochanlist");
				    		foodlists.add(foodlist);
				    		combolists.add(combolist);
						}
				    }
				    Log.d("daylistcounts", "food list counts: "+foodlists.size());
				}  
				else if(code.compareTo("error")==0)
				{
					final String error_string = mainObject.getString("error-string");
					if (error_string.compareTo("no datas")==0)
					{				
						
					}				 
				}				
			} catch (Exception e)
			{
				loadFailed=true;
				foodlists.clear();
				combolists.clear();
			} 	
			// Both lists get one entry per kept record, so they are empty or non-empty together.
			if(foodlists.size()>0)
			{
				jiexiFoodListDatas(foodlists,combolists);
			}
			return null;
		}
	}
	
	
}
