/*
 * Shows the budget list: a total-budget row plus one row per top-level income/expense category
 * with its budget and remainder. Editing rules keep the total at least the sum of the category
 * budgets. The first fillListView call runs three nested database queries (budgets, categories,
 * consumption) that fill the cached maps and lists. It then calls refreshFragment, and the next
 * fill builds rows from those caches. Category edits update both the database and the cache, and
 * raise the total when needed. A category with subcategories opens an inner list fragment where
 * the parent and its subcategories are edited together and saved in one batch.
 */
package com.elvator.financial;

import android.text.TextUtils;
import android.util.SparseArray;

import com.elvator.common.CommonItem;
import com.elvator.common.MenuItem;
import com.elvator.financial.db.BudgetConsumed;
import com.elvator.financial.db.BudgetEntity;
import com.elvator.financial.db.BudgetInfo;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BudgetListFragment extends CommonListFragment{
    /**
     * Top-level and subcategory budgets keyed by category id; the total budget is not stored here.
     * It stays null until the first budget query returns, and fillListView uses that null to
     * decide whether to load or render.
     */
    private SparseArray<BudgetInfo> budgetByCateId;
    /**
     * Consumption keyed by category id: subcategories hold their own value, top-level categories
     * hold the sum over their subcategories, or their own value when constant. It is filled in the
     * third query step.
     */
    private SparseArray<Float> consumedByCateId;
    /**
     * Sum of top-level category budgets, recomputed on every render so the total-budget input can
     * reject a value below it.
     */
    private float totalBudget;

    /**
     * The budget row with no category; null when no total budget has been stored.
     */
    private BudgetEntity totalBudgetEntity;
    /**
     * The total budget as one-decimal text; null or empty means no total is set, and the overlap
     * checks are skipped in that case.
     */
    private String totalBudgetText;
    
    // 类别缓存
    private List<RevenueExpenditureCateEntity> topLevelCates = new ArrayList<>();
    /**
     * Subcategories grouped by their parentId, filled in the second query step.
     */
    private SparseArray<List<RevenueExpenditureCateEntity>> subCatesByParentId = new SparseArray<>();

    public BudgetListFragment(CommonListActivity commonListActivity){
        super(commonListActivity);
    }

    @Override
    public void fillListView(List<CommonItem> itemList) {
        // On this branch nothing is added to itemList. Each query runs inside the previous one's
        // callback, so the consumption step can rely on the category caches already being filled.
        if(budgetByCateId == null){
            // 第一步：查询所有预算
            DatabaseManager.getInstance().queryBudgets(budgetList -> {
                budgetByCateId = new SparseArray<>();
                for(BudgetInfo dit : budgetList){
                    BudgetEntity budgetEntity = dit.budgetEntity;
                    // A budget without a category entity is the overall total budget, so it is
                    // kept apart from budgetByCateId.
                    if(dit.revenueExpenditureCateEntity == null){
                        totalBudgetEntity = budgetEntity;
                        // For example, a money value of 1500 is stored as "1500.0"; Locale.US
                        // keeps the decimal point a dot for later Float.valueOf parsing.
                        totalBudgetText = String.format(Locale.US, "%.1f", budgetEntity.money);
                    }else{
                        budgetByCateId.put(budgetEntity.cateId, dit);
                    }
                }
                
                // 第二步：查询所有类别
                DatabaseManager.getInstance().queryRevenueExpenditureCates(false, cateList -> {
                    // 分类存储
                    for(RevenueExpenditureCateEntity cate : cateList){
                        // A parentId of -1 marks a top-level category; every other id is grouped
                        // under its parent.
                        if(cate.parentId == -1){
                            topLevelCates.add(cate);
                        }else{
                            List<RevenueExpenditureCateEntity> subCates = subCatesByParentId.get(cate.parentId);
                            if(subCates == null){
                                subCates = new ArrayList<>();
                                subCates.add(cate);
                                subCatesByParentId.put(cate.parentId, subCates);
                            }else{
                                subCates.add(cate);
                            }
                        }
                    }
                    
                    // 第三步：查询所有预算消耗
                    DatabaseManager.getInstance().queryBudgetConsumed(consumedList -> {
                        consumedByCateId = new SparseArray<>();
                        for(int i=0; i<topLevelCates.size(); i++){
                            RevenueExpenditureCateEntity cate = topLevelCates.get(i);
                            float sum = 0;
                            List<RevenueExpenditureCateEntity> subCates = subCatesByParentId.get(cate.id);
                            // A constant category records consumption against itself, so its
                            // subcategories are ignored. Other categories take their consumption
                            // from their subcategories.
                            if(cate.isConstant()){
                                search:
                                {
                                    // The labeled block is left at the first record whose cateId
                                    // matches, so only one record counts.
                                    for (BudgetConsumed bc : consumedList) {
                                        if (bc.cateId == cate.id) {
                                            consumedByCateId.put(cate.id, bc.consumed);
                                            sum += bc.consumed;
                                            // 子类别无需处理
                                            break search;
                                        }
                                    }
                                }
                            }else if(subCates != null){
                                for(RevenueExpenditureCateEntity subCate : subCates){
                                    for(BudgetConsumed bc : consumedList){
                                        // Only the first matching record per subcategory is stored
                                        // and added; the inner break skips any later ones.
                                        if(bc.cateId == subCate.id){
                                            consumedByCateId.put(subCate.id, bc.consumed);
                                            sum += bc.consumed;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Always written, so every top-level category has an entry. For a
                            // constant category this repeats its own value, or stores 0 when it
                            // has no record. For a parent whose subcategories consumed -30 and
                            // -20, it stores -50.
                            consumedByCateId.put(cate.id, sum);
                        }
                        // The caches are complete at this point, so the refreshed list takes the
                        // else branch and builds the rows.
                        refreshFragment();
                    });
                });
            });
        }else{
            // Reset because the loop below adds up the top-level budgets again on every render.
            totalBudget = 0;
            String totalBudgetCap = mActivity.getString(R.string.set_total_budget);
            String text = null;
            if(totalBudgetText != null){
                text = totalBudgetText + mActivity.getString(R.string.yuan);
            }
            // Id -1 marks the total row. Category rows use their index in topLevelCates, which
            // onCmdItemClicked uses to find the category.
            itemList.add(new MenuItem(-1, totalBudgetCap, text));
            for(int i=0; i<topLevelCates.size(); i++){
                RevenueExpenditureCateEntity cate = topLevelCates.get(i);
                BudgetInfo bi = budgetByCateId.get(cate.id);
                Float consumed = consumedByCateId.get(cate.id);
                if(bi == null){
                    String cap = cate.getName();
                    itemList.add(new MenuItem(i, cap));
                }else{
                    totalBudget += bi.budgetEntity.money;
                    String cap = cate.getName();
                    // The remainder is the budget plus consumption, so a budget of 500 with
                    // consumed -120 shows 500.0 and 380.0. Missing consumption counts as 0.
                    itemList.add(new MenuItem(i, cap, String.format(mActivity.getString(R.string.budget_2f_yuan_r), bi.budgetEntity.money, bi.budgetEntity.money + (consumed == null ? 0 : consumed))));
                }
            }
        }
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.budget_settings_int);
    }

    @Override
    public void onCmdItemClicked(MenuItem menuItem) {
        // The total-budget row was clicked.
        if(menuItem.cmdStrId == -1){
            FinancialDialogs.showValidatedInput(mActivity, mActivity.getString(R.string.please_enter) + menuItem.cmdStr,
                    null,
                    true,
                    amount -> {
                        // Rejects a total below the current sum of category budgets. With
                        // categories at 300 and 400, entering 600 is refused and only the message
                        // is spoken.
                        if(totalBudget > Float.valueOf(amount)){
                            Fusion.syncForceTTS(mActivity.getString(R.string.total_budget_amount));
                            return;
                        }

                        totalBudgetText = amount;
                        setTotalBudget(Float.valueOf(amount));
                        Fusion.syncForceTTS(mActivity.getString(R.string.set_successfully));
                        refreshFragment();
                    });
        }else{
            // For category rows, cmdStrId is the index into topLevelCates set in fillListView.
            RevenueExpenditureCateEntity cate = topLevelCates.get(menuItem.cmdStrId);
            if(cate.isConstant()){
                FinancialDialogs.showValidatedInput(mActivity,
                        mActivity.getString(R.string.please_enter_a_diff),
                        null,
                        true,
                        amount -> {
                            // Starts from the entered amount and adds every other top-level
                            // budget, leaving out this category's old value, which the new amount
                            // replaces.
                            float sum = Float.valueOf(amount);
                            // The overlap check runs only when a total budget exists.
                            if(!TextUtils.isEmpty(totalBudgetText)){
                                for(int i=0; i<topLevelCates.size(); i++){
                                    int cIt = topLevelCates.get(i).id;
                                    if(cIt == cate.id){
                                        continue;
                                    }

                                    BudgetInfo tBi = budgetByCateId.get(cIt);
                                    if(tBi != null){
                                        sum += tBi.budgetEntity.money;
                                    }
                                }

                                // For example, with a total of 1000, other categories at 700 and
                                // an entry of 400, the sum is 1100, so the user must confirm
                                // first. setCateBudget then raises the total to 1100.
                                if(sum > Float.valueOf(totalBudgetText)){
                                    // 总预算受影响，询问是否设置
                                    ConfirmDialog.open(mActivity,
                                            mActivity.getString(R.string.the_sum_of_the_budg), mActivity.getString(R.string.settings), result -> {
                                        if(result){
                                            setCateBudget(cate, Float.valueOf(amount));
                                            Fusion.syncTTS(mActivity.getString(R.string.set_successfully));
                                            refreshFragment();
                                        }
                                    });

                                    return;
                                }
                            }

                            setCateBudget(cate, Float.valueOf(amount));

                            Fusion.syncTTS(mActivity.getString(R.string.set_successfully));
                            refreshFragment();
                        });
            }else{
                // 编辑父级预算
                editCateBudget(cate);
            }
        }
    }

    /**
     * Saves one top-level budget to the database and the cache, then raises the total budget to
     * the new sum of top-level budgets if that sum is larger.
     */
    private void setCateBudget(RevenueExpenditureCateEntity cate, float amout){
        BudgetInfo bi = budgetByCateId.get(cate.id);
        if(bi == null){
            BudgetEntity newBudget = new BudgetEntity();
            newBudget.cateId = cate.id;
            newBudget.money = amout;
            // The insert reports the new row id later through the callback, so newBudget.id is set
            // only once it returns.
            DatabaseManager.getInstance().insertBudget(newBudget, id -> newBudget.id = id);
            bi = new BudgetInfo();
            bi.budgetEntity = newBudget;
            bi.revenueExpenditureCateEntity = cate;
            budgetByCateId.put(cate.id, bi);
        }else{
            bi.budgetEntity.money = amout;

            DatabaseManager.getInstance().updateBudget(bi.budgetEntity, suc -> {

            });
        }

        float totalBgt = 0;
        float sum = 0;
        // With no total text, totalBgt stays 0, so any positive sum of category budgets creates a
        // total equal to that sum.
        if(!TextUtils.isEmpty(totalBudgetText)){
            totalBgt = Float.valueOf(totalBudgetText);
        }

        for(int i=0; i< topLevelCates.size(); i++){
            RevenueExpenditureCateEntity cIt = topLevelCates.get(i);
            BudgetInfo tBi = budgetByCateId.get(cIt.id);
            if(tBi != null){
                sum += tBi.budgetEntity.money;
            }
        }

        // For example, a total of 1000 with top-level budgets summing to 1100 becomes 1100.
        if(sum > totalBgt){
            // 总预算受影响，更新
            setTotalBudget(sum);
        }
    }

    /**
     * Creates the total-budget row (cateId -1) when none exists. Otherwise it updates it for a
     * positive amount, or deletes it and clears the entity for zero or less.
     */
    private void setTotalBudget(float amount) {
        if(totalBudgetEntity == null){
            totalBudgetEntity = new BudgetEntity();
            totalBudgetEntity.cateId = -1;
            totalBudgetEntity.money = amount;
            DatabaseManager.getInstance().insertBudget(totalBudgetEntity, id -> totalBudgetEntity.id = id);
        }else{
            if(amount > 0){
                totalBudgetEntity.money = amount;
                DatabaseManager.getInstance().updateBudget(totalBudgetEntity, e -> {
                });
            }else{
                DatabaseManager.getInstance().deleteBudget(totalBudgetEntity);
                totalBudgetEntity = null;
            }
        }

        // The text is set in every branch, so after a deletion it holds "0.0" rather than null.
        totalBudgetText = String.format(Locale.US, "%.1f", amount);
    }

    private void editCateBudget(RevenueExpenditureCateEntity cate) {
        final List<RevenueExpenditureCateEntity> subCates = subCatesByParentId.get(cate.id);
        // A category without subcategories has nothing to edit here, so only a message is spoken.
        if(subCates == null){
            Fusion.syncTTS(mActivity.getString(R.string.no_items));
            return;
        }
        // Inner list for one parent category: a parent-budget row (-1), one row per subcategory
        // (its index), and a save row (-2). Edits are kept as text until saved.
        mActivity.enter(new CommonListFragment(mActivity) {
            // Entered parent budget text; null until loaded from the cache or entered.
            private String totalInput;
            // Subcategory budget text keyed by subcategory entity, both prefilled from stored
            // budgets and edited here.
            private Map<RevenueExpenditureCateEntity, String> cateInputs = new HashMap<>();
            // Set by any edit; it drives the back confirmation and whether saving does anything.
            private boolean modified = false;

            // Decides which confirmation, if any, to show before commitBudgets. It checks whether
            // the subcategory sum exceeds the entered parent budget and whether the resulting
            // parent budget plus the other top-level budgets exceeds the global total.
            private void confirmAndCommit() {
                if(!modified){
                    Fusion.syncTTS(mActivity.getString(R.string.budget_not_modified));
                    return;
                }

                float sum = 0;
                // Adds every subcategory value, including prefilled ones the user did not change.
                for(String str : cateInputs.values()){
                    sum += Float.valueOf(str);
                }

                boolean exceedTotal = false;
                // When the parent input is at least the subcategory sum, the parent value is used
                // for the global check, so sum holds the larger of the two.
                if(!TextUtils.isEmpty(totalInput)){
                    float totalBgt = Float.valueOf(totalInput);
                    if(sum > totalBgt){
                        exceedTotal = true;
                    }else{
                        // 取总预算的最大值
                        sum = totalBgt;
                    }
                }

                boolean modifyTotal = false;
                if(!TextUtils.isEmpty(totalBudgetText)){
                    // Runs only when a global total exists. It adds the other top-level budgets,
                    // leaving out this parent, whose new value is already in sum.
                    for(int i = 0; i < topLevelCates.size(); i++){
                        RevenueExpenditureCateEntity cIt = topLevelCates.get(i);
                        if(cIt.id == cate.id){
                            continue;
                        }

                        BudgetInfo tBi = budgetByCateId.get(cIt.id);
                        if(tBi != null){
                            sum += tBi.budgetEntity.money;
                        }
                    }
                    
                    modifyTotal = sum > Float.valueOf(totalBudgetText);
                }

                // For example, subcategories 300 and 250 with a parent input of 500 exceed the
                // parent, and adding other categories at 600 gives 1150 against a total of 1000,
                // so this combined prompt is used. Every branch saves only when confirmed.
                if(exceedTotal && modifyTotal){
                    ConfirmDialog.open(mActivity, mActivity.getString(R.string.if_the_sum_of_budge), mActivity.getString(R.string.save), result -> {
                        if(result){
                            commitBudgets();
                        }
                    });
                }else if(exceedTotal){
                    // 类别预算总和超出当前预算，询问是否替换当前预算
                    ConfirmDialog.open(mActivity, mActivity.getString(R.string.if_the_sum_of_the_b), mActivity.getString(R.string.save), result -> {
                        if(result){
                            commitBudgets();
                        }
                    });
                }else if(modifyTotal){
                    // 总预算受影响，询问是否设置
                    ConfirmDialog.open(mActivity,
                            mActivity.getString(R.string.the_sum_of_the_budg), mActivity.getString(R.string.save), result -> {
                                if(result){
                                    commitBudgets();
                                }
                            });
                }else{
                    commitBudgets();
                }
            }

            @Override
            public void fillListView(List<CommonItem> itemList) {
                // totalInput stays null while the parent has no stored budget, so this lookup
                // repeats on each fill until a value is entered.
                if(totalInput == null){
                    // 首次打开
                    BudgetInfo info = budgetByCateId.get(cate.id);
                    if(info != null){
                        totalInput = String.format(Locale.US, "%.1f", info.budgetEntity.money);
                    }
                }

                String capStr = mActivity.getString(R.string.settings) + cate.name + mActivity.getString(R.string.budget);
                String text = null;
                if(totalInput != null){
                    text = totalInput + mActivity.getString(R.string.yuan);
                }
                itemList.add(new MenuItem(-1, capStr, text));
                for(int i=0; i<subCates.size(); i++){
                    RevenueExpenditureCateEntity subCate = subCates.get(i);
                    BudgetInfo budgetInfo = budgetByCateId.get(subCate.id);
                    String toDisplay = cateInputs.get(subCate);
                    // Prefilling cateInputs from stored budgets means commitBudgets writes those
                    // values back as well, not just the edited ones.
                    if(toDisplay == null && budgetInfo != null){
                        toDisplay = String.format(Locale.US, "%.1f", budgetInfo.budgetEntity.money);
                        cateInputs.put(subCate, toDisplay);
                    }

                    if(toDisplay != null){
                        float monthlyBudget = Float.valueOf(toDisplay);
                        Float consumed = consumedByCateId.get(subCate.id);
                        String cap = subCate.getName();
                        // Uses the entered text, so the remainder reflects unsaved edits against
                        // the consumption loaded earlier.
                        float remaining = monthlyBudget + (consumed == null ? 0 : consumed);
                        itemList.add(new MenuItem(i, cap, String.format(mActivity.getString(R.string.budget_2f_yuan_r), monthlyBudget, remaining)));
                    }else{
                        String cap = subCate.getName();
                        itemList.add(new MenuItem(i, cap));
                    }
                }

                String saveStr = mActivity.getString(R.string.save);
                itemList.add(new MenuItem(-2, saveStr));
            }

            @Override
            public String getPromptText() {
                return cate.getName() + mActivity.getString(R.string.budget_settings_int);
            }

            @Override
            public boolean isBackConfirm(){
                // A back confirmation is requested only after an edit.
                return modified;
            }

            @Override
            public void onCmdItemClicked(MenuItem menuItem) {

                if (menuItem.cmdStrId == -2) {
                    confirmAndCommit();
                } else if (menuItem.cmdStrId == -1) {
                    FinancialDialogs.showValidatedInput(mActivity, mActivity.getString(R.string.please_enter) + menuItem.cmdStr,
                            totalInput, true, input -> {
                                modified = true;
                                totalInput = input;
                                refreshFragment();
                            });
                } else {
                    RevenueExpenditureCateEntity subCate = subCates.get(menuItem.cmdStrId);
                    FinancialDialogs.showValidatedInput(mActivity, mActivity.getString(R.string.please_enter) + menuItem.cmdStr + mActivity.getString(R.string.budget),
                            cateInputs.get(subCate), true, input -> {
                                modified = true;
                                cateInputs.put(subCate, input);
                                refreshFragment();
                            });
                }
            }

            @Override
            public void onRightFling() {
                confirmAndCommit();
            }

            // Writes all subcategory budgets and the parent budget in one saveBudgets call and
            // mirrors them in budgetByCateId. It then raises the global total if needed, speaks a
            // message and leaves the list.
            private void commitBudgets() {
                Map<Integer, Float> newBudgets = new HashMap<>();

                float sum = 0, total = 0;
                if(!TextUtils.isEmpty(totalInput)){
                    total = Float.valueOf(totalInput);
                }

                for(Map.Entry<RevenueExpenditureCateEntity, String> e : cateInputs.entrySet()){
                    float val = Float.valueOf(e.getValue());
                    sum += val;
                    // The map passed to saveBudgets is keyed by category id.
                    newBudgets.put(e.getKey().id, val);
                    BudgetInfo bi = budgetByCateId.get(e.getKey().id);
                    if(bi != null){
                        bi.budgetEntity.money = val;
                    }else{
                        bi = new BudgetInfo();
                        bi.budgetEntity = new BudgetEntity();
                        bi.budgetEntity.money = val;
                        bi.revenueExpenditureCateEntity = e.getKey();
                        budgetByCateId.put(e.getKey().id, bi);
                    }
                }

                // 总额不小于子目之和
                if(sum > total){
                    total = sum;
                }
                // The parent is stored as the larger of its input and the subcategory sum. With no
                // parent input and subcategories of 200 and 100, the parent becomes 300.
                newBudgets.put(cate.id, total);

                DatabaseManager.getInstance().saveBudgets(newBudgets);
                BudgetInfo bi = budgetByCateId.get(cate.id);
                // A parent with no cached budget gets a cache entry so the list and later sums see
                // the new value.
                if(bi == null){
                    bi = new BudgetInfo();
                    bi.budgetEntity = new BudgetEntity();
                    bi.revenueExpenditureCateEntity = cate;
                    budgetByCateId.put(cate.id, bi);
                }
                bi.budgetEntity.money = total;

                sum = 0;
                total = 0;
                // The same check as in setCateBudget: with no total, any positive sum of top-level
                // budgets becomes the total.
                if(!TextUtils.isEmpty(totalBudgetText)){
                    total = Float.valueOf(totalBudgetText);
                }

                for(int i=0; i< topLevelCates.size(); i++){
                    RevenueExpenditureCateEntity cIt = topLevelCates.get(i);
                    BudgetInfo t_bi = budgetByCateId.get(cIt.id);
                    if(t_bi != null){
                        sum += t_bi.budgetEntity.money;
                    }
                }

                if(sum > total){
                    // 总预算受影响，更新
                    setTotalBudget(sum);
                }

                Fusion.syncForceTTS(mActivity.getString(R.string.saved_successfully));
                // Returns to the budget list after saving.
                mActivity.back();
            }
        });
    }
}
